/*
 * Shows a paged list of welcome offers and, when the list is for one range rather than the general
 * welcome-offer category, a bank header above it. goPage fetches a page through
 * WelcomeOfferRequest and, on success, fills the header through prepareHeader and hands the items
 * to prepareList. The header is built hidden in initHeaderView and becomes visible only once a
 * response carries a Bank. Tapping an item opens either the in-app offer screen or a web view for
 * external offers. Header fields are assigned in initHeaderView and are used later by
 * prepareHeader, so header setup must run before any page loads.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.adapter.WelcomeOfferListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.WelcomeOfferRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Bank;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.view.HKcardIconView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WelcomeOfferListFragment extends HKCListFragment {
    private View headerContainer;
    private View bankWebsite;
    private ImageView bankLogo;
    private TextView hotline;
    private View hotlineShortcutContainer;
    private HKcardIconView hotlineShortcut;
    private View lostcardTelShortcutContainer;
    private TextView lostcardTel;
    private HKcardIconView lostcardShortcut;
    /**
     * Rebuilt on every tap of the bank website view; the field only keeps the latest dialog.
     */
    private MaterialDialog detailDialog;

    @Override
    protected void initHeaderView(LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.list_bank_header, null);
        headerContainer = headerView.findViewById(R.id.list_header_container);
        bankLogo = (ImageView) headerView.findViewById(R.id.bank_logo);

        bankWebsite = headerView.findViewById(R.id.bank_website);

        hotline = (TextView) headerView.findViewById(R.id.hotline);
        hotlineShortcutContainer = headerView.findViewById(R.id.hotline_shortcut_container);
        hotlineShortcut = (HKcardIconView) headerView.findViewById(R.id.hotline_shortcut);

        lostcardTelShortcutContainer = headerView.findViewById(R.id.lostcard_shortcut_container);
        lostcardTel = (TextView) headerView.findViewById(R.id.lostcard_tel);
        lostcardShortcut = (HKcardIconView) headerView.findViewById(R.id.lostcard_shortcut);

        // Both this call and the false isSelectable argument to addHeaderView keep the header from
        // reacting to list item clicks.
        headerView.setEnabled(false);
        // The header is attached only for a specific range; for the general welcome-offer category
        // no bank info exists, so prepareHeader later skips it too.
        if(!category.getRangeId().equals(Integer.toString(Category.TYPE_WELCOME_OFFER))){
            mListView.addHeaderView(headerView, null, false);

            // Hidden until a response supplies a bank, so an empty header doesn't show while the
            // first page loads; dividers stay on while it is collapsed.
            headerContainer.setVisibility(View.GONE);
            mListView.setHeaderDividersEnabled(true);
        }

    }

    @Override
    protected void startHKCActivity(Object item) {
        Intent intent = new Intent(mContext, WelcomeOfferActivity.class);
        WelcomeOffer wo = (WelcomeOffer) item;

        // External offers have no in-app detail screen, so only their URL is passed to the web
        // view; internal offers pass the whole object, which putExtra requires to be Serializable
        // or Parcelable.
        if(!wo.isExternal()) {
            intent.putExtra("item", wo);
            startActivity(intent);
        } else {
            Intent webViewIntent = new Intent(mContext, WebViewActivity.class);
            webViewIntent.putExtra("url", wo.getExternalUrl());
            startActivity(webViewIntent);
        }
    }

    @Override
    protected void initListAdapter() {
        mListAdapter = new WelcomeOfferListAdapter(mContext);
    }

    @Override
    protected void goPage(int page) {
        // Guards against a second request starting while one is already in flight, for example
        // from repeated scroll-to-end events.
        if(!isLoadingNextPage) {
            isLoadingNextPage = true;
            WelcomeOfferRequest request = new WelcomeOfferRequest(mContext);
            // A null range means fetch all welcome offers; any other category sends its range id
            // to filter the results.
            request.offers(category.getRangeId().equals(Integer.toString(Category.TYPE_WELCOME_OFFER)) ? null : category.getRangeId(), page, new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // On pull-to-refresh the old rows are dropped before the new page is added, so
                    // a refresh replaces the list instead of appending duplicates.
                    if(mSwipeRefreshLayout.isRefreshing()) {
                        mListAdapter.clear();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);

                    // The callback delivers an untyped map; these keys and casts must match what
                    // WelcomeOfferRequest puts in it, or a ClassCastException is thrown here.
                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;

                    totalPage = (Integer) respObj.get("total_page");

                    LinkedHashMap<String, Object> welcomeOfferList = (LinkedHashMap<String, Object>) respObj.get("welcomeOfferList");

                    Bank bank = (Bank) respObj.get("bank");
                    // The header is refreshed on every page, not just the first, so later pages
                    // rewrite the same bank details.
                    prepareHeader(bank);

                    prepareList(welcomeOfferList);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Clearing the flag here lets the user retry by scrolling or refreshing after
                    // a failed load.
                    mSwipeRefreshLayout.setRefreshing(false);
                    isLoadingNextPage = false;
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);

                }
            });
        }
    }

    private void prepareHeader(final Bank bank) {
        // Does nothing for the general category or when the response has no bank, so the header
        // stays collapsed in those cases.
        if(!category.getRangeId().equals(Integer.toString(Category.TYPE_WELCOME_OFFER)) && bank != null) {
            headerContainer.setVisibility(View.VISIBLE);
            // Dividers are turned off once the header is shown, the reverse of the collapsed state
            // set in initHeaderView.
            mListView.setHeaderDividersEnabled(false);

            // Clears the old logo before loading, caches it in memory and on disk, uses RGB_565 to
            // halve bitmap memory compared with ARGB_8888, and fades in over 300 ms.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            // Universal Image Loader fetches the logo asynchronously, so the header can show
            // before the image arrives.
            ImageLoader.getInstance().displayImage(bank.getBankLogo(), bankLogo, options);

            bankWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailDialog = new MaterialDialog.Builder(mContext)
                            .title("請選擇")
                            .items(R.array.detail_tabs)
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                    if(which == 0) {
                                        Intent intent = new Intent(mContext, WebViewActivity.class);
                                        intent.putExtra("url", bank.getUrl());
                                        mContext.startActivity(intent);
                                    } else if (which == 1) {
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        // Builds a three-line text: the bank name, then hotline
                                        // and shortcut, then lost-card number and shortcut, each
                                        // pair separated by a space.
                                        String shareBody = bank.getBankName() + ":\n" +
                                                "查詢熱線:" + bank.getHotline() + " " + bank.getHotlineShortcut() + "\n" +
                                                "報失卡熱線:" + bank.getLostcardTel() + " " + bank.getLostcardShortcut();
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, bank.getBankName()+"詳細資料");
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                        startActivity(Intent.createChooser(sharingIntent, "分享於"));
                                    }
                                    // Returning true accepts the selection; any index other than 0
                                    // or 1 simply does nothing.
                                    return true;
                                }
                            })
                            .positiveText(R.string.btn_confirm)
                            .show();
                }
            });

            hotline.setText(bank.getHotline());
            hotline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed.
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+bank.getHotline()));
                    startActivity(dial);
                }
            });

            lostcardTel.setText(bank.getLostcardTel());
            lostcardTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+bank.getLostcardTel()));
                    startActivity(dial);
                }
            });

            // Each shortcut row is either turned into icon glyphs or hidden entirely when the bank
            // has none.
            setShortcutContent(bank.getHotlineShortcut(), hotlineShortcut, hotlineShortcutContainer);
            setShortcutContent(bank.getLostcardShortcut(), lostcardShortcut, lostcardTelShortcutContainer);
        }
    }

    /**
     * Converts each character separately and joins the results, so "12#" becomes three glyphs;
     * characters with no mapping add nothing, so "1-2" becomes two glyphs. An empty string hides
     * the whole container instead.
     */
    private void setShortcutContent(String input, TextView tv, View container) {
        if(!input.equals("")) {
            char[] numbers = input.toCharArray();
            String iconString = "";
            for(char num : numbers) {
                iconString = iconString + getIconString(Character.toString(num));
            }

            tv.setText(iconString);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Maps one character, given as a string, to a single escaped character from the fixed table
     * below; only the ten digits, '>', '*' and '#' have entries.
     */
    private String getIconString(String num) {
        String iconString = "";
        switch (num) {
            case "0":
                iconString = "\ue700";
                break;
            case "1":
                iconString = "\ue711";
                break;
            case "2":
                iconString = "\ue702";
                break;
            case "3":
                iconString = "\ue713";
                break;
            case "4":
                iconString =  "\ue704";
                break;
            case "5":
                iconString =  "\ue715";
                break;
            case "6":
                iconString =  "\ue706";
                break;
            case "7":
                iconString =  "\ue717";
                break;
            case "8":
                iconString =  "\ue708";
                break;
            case "9":
                iconString =  "\ue719";
                break;
            case ">":
                iconString =  "\ue721";
                break;
            case "*":
                iconString =  "\ue723";
                break;
            case "#":
                iconString =  "\ue725";
                break;
        }
        // Any other character falls through the switch and returns the empty string.
        return iconString;
    }
}
