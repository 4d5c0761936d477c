/*
 * Lets the user narrow a search by result type, subcategory and sort order, and returns the choice
 * to the calling activity as a result. onCreate reads the previous type, subcategories, sort order
 * and keyword from the launching intent. It then builds the action bar, the buttons and three
 * multi-select spinners, and re-applies the previous choices through preInsert. The three
 * name-to-code maps filled in initSpinner are shared by two paths: the submit handler turns
 * selected names into codes, and preInsert turns codes back into names. Submit and each type
 * button set RESULT_OK with "type", "sub" and "sortBy" extras and then finish.
 */
package com.valredex.hongkongcard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.utility.MultiSelectSpinner;
import com.valredex.hongkongcard.view.IconTextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchFilterActivity extends Activity {

    private IconTextView mActionBarLeftIcon;
    private TextView mActionBarTitle;
    private ActionBar mActionBar;
    private Button btn_submit, btn_welcomeoffer, btn_privilege, btn_blog, btn_forum;
    /**
     * Values passed in by the caller. preType decides which spinner block is shown and which map
     * the submit handler uses, and keyword is formatted into the type-button labels.
     */
    private String preType, preSub, preSortBy, keyword;
    private RadioButton sort_relation, sort_date;
    private SegmentedGroup sortGroup;
    private TextView textView_bankAll, textView_forumAll, textView_blogAll;
    /**
     * Each map goes from display name to code. The insertion order of these LinkedHashMaps fixes
     * the order of names in the spinners, and the codes are what go out in the "sub" extra.
     */
    LinkedHashMap<String, String> bankMap = new LinkedHashMap<>();
    LinkedHashMap<String, String> forumMap = new LinkedHashMap<>();
    LinkedHashMap<String, String> blogMap = new LinkedHashMap<>();
    private LinearLayout ll_welcomeoffer, ll_privilege, ll_blog, ll_forum;
    /**
     * Display names copied from the map keys in the same order. They are used both as the spinner
     * items and as the full selection.
     */
    String[] bankArray, forumArray, blogArray;
    private MultiSelectSpinner spinnerBankCategory, spinnerForumCategory, spinnerBlogCategory;
    private RelativeLayout rl_bank, rl_forum, rl_blog;
    /**
     * Names rebuilt by preInsert from the incoming codes, used to restore the spinner selection.
     */
    List<String> subList;
    /**
     * True while every item of the matching spinner is selected. Decides whether tapping the
     * toggle label selects everything or clears the selection.
     */
    boolean isBlogAll, isForumAll, isBankAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filter);

        // Any extra missing from the intent leaves its field null.
        preType = getIntent().getStringExtra("type");
        preSub = getIntent().getStringExtra("sub");
        preSortBy = getIntent().getStringExtra("sortBy");
        keyword = getIntent().getStringExtra("keyword");
        sortGroup = (SegmentedGroup) findViewById(R.id.sortGroup);
        sort_relation = (RadioButton) findViewById(R.id.sort_relation);
        sort_date = (RadioButton) findViewById(R.id.sort_date);

        // Order matters here. initButton reads keyword and preType, which are set above. preInsert
        // needs the maps filled and the spinners found by initSpinner, so it has to run last.
        initActionBar();
        initButton();
        initSpinner();
        preInsert(preType, preSub, preSortBy);
    }


    public void initButton() {
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_welcomeoffer = (Button) findViewById(R.id.btn_welcomeoffer);
        btn_privilege = (Button) findViewById(R.id.btn_privilege);
        btn_blog = (Button) findViewById(R.id.btn_blog);
        btn_forum = (Button) findViewById(R.id.btn_forum);
        ll_welcomeoffer = (LinearLayout) findViewById(R.id.ll_welcomeoffer);
        ll_privilege = (LinearLayout) findViewById(R.id.ll_privilege);
        ll_blog = (LinearLayout) findViewById(R.id.ll_blog);
        ll_forum = (LinearLayout) findViewById(R.id.ll_forum);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Builds the result from the current screen state. The type comes from the caller
                // rather than from a control on this screen, so it is "" when no type was passed.
                Intent resultIntent = new Intent();
                String type = "", sub = "";
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (preType != null) {
                    type = preType;
                }

                // With type "" no case matches, so sub stays "" and the result carries "none".
                switch (type) {
                    case "welcomeoffer":
                    case "privilege":
                        sub = spinnerBankCategory.getSelectedItemsAsString();
                        map = bankMap;
                        break;
                    case "forum":
                        sub = spinnerForumCategory.getSelectedItemsAsString();
                        map = forumMap;
                        break;
                    case "blog":
                        sub = spinnerBlogCategory.getSelectedItemsAsString();
                        map = blogMap;
                        break;
                }
                // An empty selection is sent as the literal "none", which preInsert recognises and
                // restores as an empty selection.
                if (sub.equals("")) {
                    sub = "none";
                } else {

                    // Maps each selected display name to its code and joins the codes with commas.
                    // For example, bank names "AEON,Citibank" become "0001,0003", and blog names
                    // "飲食,旅遊" become "dining,travel".
                    String selectedNames[] = sub.split(",");

                    sub = "";
                    int count = 0;
                    for (String spStr : selectedNames) {

                        // The comma is added before every element after the first, so the string
                        // has no leading or trailing separator.
                        if (count != 0)
                            sub += ",";

                        // Lookup is by exact display name, so the spinner's item text must match
                        // the map keys.
                        sub += map.get(spStr);
                        count++;
                    }
                }

                // Relevance is the default. Only a checked date button switches it to "d", which
                // is the value preInsert later maps back to the date button.
                String sortBy = "rel";
                if (sort_date.isChecked()) {
                    sortBy = "d";
                }
                resultIntent.putExtra("type", type);
                resultIntent.putExtra("sub", sub);
                resultIntent.putExtra("sortBy", sortBy);
                // Result extras must be set before finish so the caller receives them.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        // Each type button's label formats the keyword into its string resource. A tap returns at
        // once through filterCategory with that type and no subcategory.
        btn_welcomeoffer.setText(getString(R.string.search_filter_welcomeoffer, keyword));
        btn_welcomeoffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterCategory("welcomeoffer");
            }
        });
        btn_privilege.setText(getString(R.string.search_filter_privilege, keyword));
        btn_privilege.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterCategory("privilege");
            }
        });
        btn_blog.setText(getString(R.string.search_filter_blog, keyword));
        btn_blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterCategory("blog");
            }
        });
        btn_forum.setText(getString(R.string.search_filter_forum, keyword));
        btn_forum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterCategory("forum");
            }
        });

        // The four type choices are made visible only when there is a non-empty keyword and the
        // caller has not already fixed a type. Once a type is set, initSpinner shows the matching
        // spinner block instead.
        if(keyword != null && !keyword.equals("")) {
            if(preType == null || preType.equals("")) {
                ll_welcomeoffer.setVisibility(View.VISIBLE);
                ll_privilege.setVisibility(View.VISIBLE);
                ll_blog.setVisibility(View.VISIBLE);
                ll_forum.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the platform home icon and title with a custom view. Its left icon closes the
     * screen without calling setResult.
     */
    public void initActionBar() {
        mActionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);

        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);

        mActionBarTitle.setText("進階搜尋");

        mActionBarLeftIcon.setText("\ue60c");

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        // The custom view is displayed only after setDisplayShowCustomEnabled(true) is also
        // called.
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Fills the three maps, loads their names into the spinners with everything selected, wires
     * the select-all toggles, and shows the spinner block that matches preType.
     */
    protected void initSpinner() {

        rl_bank = (RelativeLayout) findViewById(R.id.relativeLayout_bank);
        rl_forum = (RelativeLayout) findViewById(R.id.relativeLayout_category);
        rl_blog = (RelativeLayout) findViewById(R.id.relativeLayout_blog);

        spinnerBankCategory = (MultiSelectSpinner) findViewById(R.id.spinnerBankCategory);
        spinnerForumCategory = (MultiSelectSpinner) findViewById(R.id.spinnerForumCategory);
        spinnerBlogCategory = (MultiSelectSpinner) findViewById(R.id.spinnerBlogCategory);

        textView_bankAll = (TextView) findViewById(R.id.textView_bankAll);
        textView_forumAll = (TextView) findViewById(R.id.textView_forumAll);
        textView_blogAll = (TextView) findViewById(R.id.textView_blogAll);
        // An empty list shared by the three toggle handlers. Passing it to setSelection leaves
        // nothing selected.
        final List<String> list = new ArrayList<>();
        // The flags start true because every spinner begins with all of its items selected just
        // below.
        isBankAll = isForumAll = isBlogAll = true;

        // These codes are the values sent back in "sub" and parsed by preInsert, so changing one
        // changes what the caller receives.
        bankMap.put("AEON", "0001");
        bankMap.put("建設銀行(亞洲)", "0002");
        bankMap.put("Citibank", "0003");
        bankMap.put("大新銀行", "0004");
        bankMap.put("中信銀行", "0005");
        bankMap.put("華僑永亨銀行", "0006");
        bankMap.put("永隆銀行", "0007");
        bankMap.put("東亞銀行", "0008");
        bankMap.put("中銀香港", "0009");
        bankMap.put("星展銀行", "0010");
        bankMap.put("富邦銀行", "0012");
        bankMap.put("渣打銀行", "0013");
        bankMap.put("創興銀行", "0014");
        bankMap.put("恒生銀行", "0016");
        bankMap.put("匯豐銀行", "0017");
        bankMap.put("工銀亞洲", "0018");
        bankMap.put("上海商業銀行", "0020");
        bankMap.put("交通銀行", "0022");
        bankMap.put("安信信貸", "0024");
        bankMap.put("Visa", "0025");
        bankMap.put("MasterCard", "0026");
        bankMap.put("大眾銀行", "0027");
        bankMap.put("美國運通", "0028");
        bankMap.put("銀聯", "0029");
        bankMap.put("易辨事", "0030");
        bankMap.put("招商銀行", "0031");
        bankMap.put("JCB", "0032");
        bankMap.put("銀通", "0033");
        // Each copy produces the map keys as a String array in insertion order, so bankArray
        // matches bankMap's names index for index.
        bankArray = new String[bankMap.size()];
        for (int i = 0; i < bankMap.size(); i++)
            bankArray = Arrays.copyOf(bankMap.keySet().toArray(),
                    bankMap.keySet().toArray().length, String[].class);

        forumMap.put("新手討論區", "2");
        forumMap.put("綜合討論區", "3");
        forumMap.put("交易討論區", "4");
        forumMap.put("伸手討論區", "5");
        forumArray = new String[forumMap.size()];
        for (int i = 0; i < forumMap.size(); i++)
            forumArray = Arrays.copyOf(forumMap.keySet().toArray(),
                    forumMap.keySet().toArray().length, String[].class);


        blogMap.put("飲食", "dining");
        blogMap.put("數碼", "digital");
        blogMap.put("旅遊", "travel");
        blogMap.put("娛樂", "entertainment");
        blogMap.put("購物", "shopping");
        blogMap.put("生活", "life");
        blogArray = new String[blogMap.size()];
        for (int i = 0; i < blogMap.size(); i++)
            blogArray = Arrays.copyOf(blogMap.keySet().toArray(),
                    blogMap.keySet().toArray().length, String[].class);

        // setItems supplies the list, and setSelection with the same array selects all of it,
        // which matches the true flags set above.
        spinnerBankCategory.setItems(bankArray);
        spinnerBankCategory.setSelection(bankArray);
        spinnerForumCategory.setItems(forumArray);
        spinnerForumCategory.setSelection(forumArray);
        spinnerBlogCategory.setItems(blogArray);
        spinnerBlogCategory.setSelection(blogArray);

        spinnerBankCategory
                .setSelectedListener(new MultiSelectSpinner.SelectedListener() {

                    @Override
                    public void onEventOccurred() {
                        // Counts the selected names by splitting the comma-joined string, then
                        // compares the count with the map size. For example, all 28 bank names
                        // selected sets isBankAll true, while 27 sets it false. The label changes
                        // along with the flag.
                        String[] x = spinnerBankCategory.getSelectedItemsAsString().split(",");
                        if (x.length == bankMap.size()) {
                            isBankAll = true;
                            textView_bankAll.setText("取消全選");
                        } else {
                            isBankAll = false;
                            textView_bankAll.setText("全選");
                        }
                    }
                });
        spinnerForumCategory
                .setSelectedListener(new MultiSelectSpinner.SelectedListener() {

                    @Override
                    public void onEventOccurred() {
                        // Same check as the bank listener, against the four forum entries.
                        String[] x = spinnerForumCategory.getSelectedItemsAsString().split(",");
                        if (x.length == forumMap.size()) {
                            isForumAll = true;
                            textView_forumAll.setText("取消全選");
                        } else {
                            isForumAll = false;
                            textView_forumAll.setText("全選");
                        }
                    }
                });
        spinnerBlogCategory
                .setSelectedListener(new MultiSelectSpinner.SelectedListener() {

                    @Override
                    public void onEventOccurred() {
                        // Same check, against the six blog entries.
                        String[] x = spinnerBlogCategory.getSelectedItemsAsString().split(",");
                        if (x.length == blogMap.size()) {
                            isBlogAll = true;
                            textView_blogAll.setText("取消全選");
                        } else {
                            isBlogAll = false;
                            textView_blogAll.setText("全選");
                        }
                    }
                });


        // Each tap flips between selecting every bank and selecting none. Each branch calls
        // setSelection and then notifyChanged before updating the flag and label, so the three
        // stay consistent.
        textView_bankAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBankAll) {
                    spinnerBankCategory.setSelection(bankArray);
                    spinnerBankCategory.notifyChanged();
                    isBankAll = true;
                    textView_bankAll.setText("取消全選");
                } else {
                    spinnerBankCategory.setSelection(list);
                    spinnerBankCategory.notifyChanged();
                    isBankAll = false;
                    textView_bankAll.setText("全選");
                }

            }
        });

        // Same select-all toggle as the bank label, for the forum spinner.
        textView_forumAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isForumAll) {
                    spinnerForumCategory.setSelection(forumArray);
                    spinnerForumCategory.notifyChanged();
                    isForumAll = true;
                    textView_forumAll.setText("取消全選");
                } else {
                    spinnerForumCategory.setSelection(list);
                    spinnerForumCategory.notifyChanged();
                    isForumAll = false;
                    textView_forumAll.setText("全選");
                }

            }
        });

        // Same select-all toggle, for the blog spinner.
        textView_blogAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBlogAll) {
                    spinnerBlogCategory.setSelection(blogArray);
                    spinnerBlogCategory.notifyChanged();
                    isBlogAll = true;
                    textView_blogAll.setText("取消全選");
                } else {
                    spinnerBlogCategory.setSelection(list);
                    spinnerBlogCategory.notifyChanged();
                    isBlogAll = false;
                    textView_blogAll.setText("全選");
                }

            }
        });

        // At most one spinner block is made visible, chosen by preType; privilege and welcomeoffer
        // share the bank list. With no preType, none is shown.
        if (preType != null) {
            if (preType.equals("forum")) {
                rl_forum.setVisibility(View.VISIBLE);
            } else if (preType.equals("blog")) {
                rl_blog.setVisibility(View.VISIBLE);
            } else if (preType.equals("privilege") || preType.equals("welcomeoffer")) {
                rl_bank.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Returns the chosen type with an empty "sub", unlike submit, which sends "none" for an empty
     * selection. The sort order still follows the date button.
     */
    private void filterCategory(String type) {
        String sub = "", sortBy = "rel";

        Intent resultIntent = new Intent();

        if (sort_date.isChecked()) {
            sortBy = "d";
        }
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("sub", sub);
        resultIntent.putExtra("sortBy", sortBy);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Restores a previous choice. Comma-separated codes are turned into display names through
     * getKeyFromValue and set on the spinner for that type. A sort of "d" checks the date button.
     */
    public void preInsert(String type, String sub, String sortBy) {
        if (sub != null && !sub.isEmpty()) {
            HKC.log("sub", sub);
            // For "none" the name loop is skipped and the spinner is given an empty list. subCodes
            // still has one element, so the all-selected check below comes out false for these
            // maps.
            String subCodes[] = sub.split(",");
            subList = new ArrayList<>();
            switch (type) {
                case "welcomeoffer":
                case "privilege":

                    if(!sub.equals("none")) {
                        for(String subCode : subCodes) {
                            subList.add(getKeyFromValue(bankMap, subCode));
                        }
                    }
                    spinnerBankCategory.setSelection(subList);
                    // Compares the number of codes received with the map size, not the number of
                    // names matched. For example, forum "2,3,4,5" gives four codes, which sets
                    // isForumAll and the deselect label.
                    if(subCodes.length == bankMap.size()) {
                        isBankAll = true;
                        textView_bankAll.setText("取消全選");
                    }
                    else {
                        isBankAll = false;
                        textView_bankAll.setText("全選");
                    }
                    break;
                case "forum":

                    if(!sub.equals("none")) {
                        for(String subCode : subCodes) {
                            subList.add(getKeyFromValue(forumMap, subCode));
                        }
                    }
                    // Forum names rebuilt from codes replace whatever initSpinner selected.
                    spinnerForumCategory.setSelection(subList);
                    if(subCodes.length == forumMap.size()) {
                        isForumAll = true;
                        textView_forumAll.setText("取消全選");
                    }
                    else {
                        isForumAll = false;
                        textView_forumAll.setText("全選");
                    }
                    break;
                case "blog":

                    if(!sub.equals("none")) {
                        for(String subCode : subCodes) {
                            subList.add(getKeyFromValue(blogMap, subCode));
                        }
                    }
                    // Blog names rebuilt from codes replace the default full selection.
                    spinnerBlogCategory.setSelection(subList);
                    if(subCodes.length == blogMap.size()) {
                        isBlogAll = true;
                        textView_blogAll.setText("取消全選");
                    }
                    else {
                        isBlogAll = false;
                        textView_blogAll.setText("全選");
                    }
                    break;
            }
        }
        // Any other non-empty sortBy, such as "rel", leaves the sort buttons as the layout set
        // them.
        if (sortBy != null && !sortBy.isEmpty()) {
            HKC.log("sort", sortBy);
            if (sortBy.equals("d")) {
                sortGroup.check(R.id.sort_date);
            }
        }
    }

    /**
     * Searches the keys in order and returns the first one whose value equals the given value; for
     * example, "0003" returns "Citibank". Returns null when no value matches. Every value in the
     * map must be non-null, because equals is called on it.
     */
    public static String getKeyFromValue(Map<String, String> hm, String value) {
        for (String o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

}
