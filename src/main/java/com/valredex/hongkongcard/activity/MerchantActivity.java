/*
 * Shows one merchant passed as the "item" extra and fills its screen from two separate requests:
 * one for the branches, and one for the website link and the privileges. The views and adapters
 * are all set up first, so either callback, arriving in any order, only has to add data to them.
 * Tapping the website opens it in WebViewActivity, and tapping a privilege opens
 * PrivilegeActivity.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.adapter.SearchPrivilegeAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.MerchantRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Merchant;
import com.valredex.hongkongcard.model.Privilege;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One merchant (extra "item", Merchant with id and name): its website, its branches and its
 * privileges. A privilege tap opens PrivilegeActivity.
 */
public class MerchantActivity extends Activity {
    /**
     * Read from the intent with no null check, because the title and both requests use it straight
     * away.
     */
    private Merchant merchant;
    private TextView website;
    private ArrayAdapter<String> branchAdapter;
    private SearchPrivilegeAdapter privilegeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);

        merchant = getIntent().getParcelableExtra("item");
        setTitle(merchant.getMerchantName());

        website = (TextView) findViewById(R.id.merchant_website);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantActivity.this, WebViewActivity.class);
                // The URL is the text the privilege callback put on this line, not a separately
                // stored value.
                intent.putExtra("url", website.getText().toString());
                startActivity(intent);
            }
        });

        // Starts empty, and the branch callback appends one formatted string per branch.
        branchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.branch_list)).setAdapter(branchAdapter);

        privilegeAdapter = new SearchPrivilegeAdapter(this);
        ListView privilegeList = (ListView) findViewById(R.id.privilege_list);
        privilegeList.setAdapter(privilegeAdapter);
        privilegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MerchantActivity.this, PrivilegeActivity.class);
                // The adapter's item at the tapped position is cast to Privilege and passed whole
                // as a Parcelable.
                intent.putExtra("item", (Privilege) privilegeAdapter.getItem(position));
                startActivity(intent);
            }
        });

        // One request object makes both calls, and each call has its own callback updating its own
        // part of the screen.
        MerchantRequest request = new MerchantRequest(this);
        request.branch(merchant.getMerchantId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                // One row per branch: its name, address and phone, blank parts left out.
                for (Merchant branch : (ArrayList<Merchant>) ((HashMap<String, Object>) resp).get("itemList")) {
                    // For example, name "A" with address "1 Road" and tel "" gives the row "A\n1
                    // Road". The address and tel must not be null, since equals is called on them.
                    String row = branch.getMerchantName();
                    if (!branch.getAddress().equals("")) {
                        row += "\n" + branch.getAddress();
                    }
                    if (!branch.getTel().equals("")) {
                        row += "\n" + branch.getTel();
                    }
                    // ArrayAdapter.add tells the list about the change by default, so no explicit
                    // notify is needed here.
                    branchAdapter.add(row);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failure only shows a toast, and the branch list stays as it was.
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
        request.privilege(merchant.getMerchantId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                // The website line shows only when the merchant has one.
                String link = (String) respObj.get("link");
                // The "link" value must be present, because equals is called on it to choose the
                // visibility.
                website.setText(link);
                website.setVisibility(link.equals("") ? View.GONE : View.VISIBLE);
                // Unlike the branch ArrayAdapter, this adapter is told about the added items
                // explicitly on the next line.
                privilegeAdapter.addItemList((LinkedHashMap<String, Privilege>) respObj.get("itemList"));
                privilegeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On failure, the website line and the privilege list keep whatever state they had
                // before.
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
