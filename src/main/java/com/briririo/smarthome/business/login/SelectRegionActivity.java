/*
 * Shows a searchable, letter-indexed list of countries and returns the chosen one to the screen
 * that started it. initData loads the list from the server, or from a preference file that stores
 * each country as JSON under its id when the cached version and language still match. groupByWord
 * then buckets the countries by first letter, or by first pinyin letter for zh_CN. The same
 * CountryInfo objects feed allCountries, which search uses, and groupedCountries, whose indices
 * serve as list positions for the side index. Typing switches the list to filtered results and
 * hides the index; clearing the text brings both back.
 */
package com.briririo.smarthome.business.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.WordsNavigation;
import com.briririo.smarthome.business.login.adapter.CountryInfoAdapter;
import com.briririo.smarthome.business.login.adapter.CountryWordAdapter;
import com.briririo.smarthome.business.login.bean.CountryByWordItem;
import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.PinyinUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the select listener for both adapters, so a tap on any country ends the screen with that
 * country.
 */
public class SelectRegionActivity extends BaseActivity implements CountryInfoAdapter.OnCountrySelectListener {
    MemoryCache memoryCache;
    /**
     * Preference file that holds the list language, the list version and one JSON entry per
     * country id; any other key in it would be read back as a country.
     */
    SpCache spCache;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView cancelView;
    private EditText searchInput;
    private WordsNavigation wordsNavigation;
    private ListView listView;
    private CountryWordAdapter allCountryAdapter;
    private CountryInfoAdapter searchAdapter;

    /**
     * Flat list that filterCountries searches; both branches of initData only append to it.
     */
    private List<CountryInfo> allCountries = new ArrayList<>();
    /**
     * Groups in display order, and an index here is used as a list row position by scrollToWord
     * and the scroll listener. The field is reassigned, so the adapter must be given the new list
     * with setItems.
     */
    private List<CountryByWordItem> groupedCountries = new ArrayList<>();
    /**
     * Shared with searchAdapter and refilled in place, so notifyDataSetChanged is enough to show
     * new results.
     */
    private List<CountryInfo> searchResults = new ArrayList<>();
    /**
     * Set in initData; the value "zh_CN" switches grouping and search sorting to pinyin.
     */
    private String language;
    /**
     * Smaller screen dimension in pixels, used to size a long portrait title.
     */
    private int shortSide;
    private int longSide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
    }

    @Override
    protected void initToolbar() {
        Point point = new Point();
        // getRealSize gives the full display size, and the smaller side is kept whatever the
        // rotation, so a 1920x1080 landscape screen still gives shortSide 1080.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        if(point.x > point.y) {//横屏
            shortSide = point.y;
            longSide = point.x;
        } else {
            shortSide = point.x;
            longSide = point.y;
        }
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        cancelView = (TextView) findView(R.id.tv_toolbar_title_left);
        searchInput = (EditText) findView(R.id.et_search);
        wordsNavigation = (WordsNavigation) findView(R.id.wn_select);
        listView = (ListView) findView(R.id.lv_class_word);

        titleView.setText(getString(R.string.loginSelectCountryTitle));
        updateTitleLayout(getResources().getConfiguration().orientation);
        cancelView.setText(getString(R.string.loginSelectCountryCancelLabel));
    }

    private void updateTitleLayout(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {//Landscape
            titleView.setSingleLine(true);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
        } else {
            if(titleView.getText().toString().length() > 12) {//long title: up to 2 lines in half the screen width
                // With shortSide 1080 the title is limited to 540 px.
                titleView.setWidth(shortSide / 2);
                titleView.setSingleLine(false);
                titleView.setMaxLines(2);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_16));
            } else  {//short title: single line
                titleView.setSingleLine(true);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
            }
        }
    }

    @Override
    protected void initViews() {
        setDebounceClick(cancelView);
        // Every edit runs the filter again on the whole trimmed text.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterCountries();
            }
        });
    }

    private void filterCountries() {
        String keyword = searchInput.getText().toString().trim();
        // An empty or spaces-only query restores the grouped list and its index. Scroll sync is
        // attached again because the search branch replaced it.
        if ("".equals(keyword)) {
            listView.setAdapter(allCountryAdapter);
            allCountryAdapter.notifyDataSetChanged();
            wordsNavigation.setVisibility(View.VISIBLE);
            attachScrollSync();
        } else {
            searchResults.clear();
            for (CountryInfo country : allCountries) {
                // Matches a case-insensitive substring of the name, so "an" matches both "Canada"
                // and "Japan".
                if (country.getNm().toUpperCase().contains(keyword.toUpperCase())) {
                    searchResults.add(country);
                }
            }
            // Only groupByWord sets the pinyin names compared here, and it ran on these same
            // objects when the list was loaded.
            if("zh_CN".equals(language)) {
                Collections.sort(searchResults, new Comparator(){
                    public int compare(Object p1, Object p2){
                        final CountryInfo person1 = (CountryInfo)p1;
                        final CountryInfo person2 = (CountryInfo)p2;
                        return person1.getYinpinName().compareTo(person2.getYinpinName());
                    }
                });
            } else {
                Collections.sort(searchResults, new Comparator(){
                    public int compare(Object p1, Object p2){
                        final CountryInfo person1 = (CountryInfo)p1;
                        final CountryInfo person2 = (CountryInfo)p2;
                        return person1.getNm().compareTo(person2.getNm());
                    }
                });
            }
            // Search rows don't line up with groups, so the index is hidden and its scroll sync is
            // turned off.
            wordsNavigation.setVisibility(View.GONE);
            listView.setAdapter(searchAdapter);
            detachScrollSync();
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initData() {
        // Both adapters get this activity as their listener, so onCountrySelected handles taps
        // from either list.
        allCountryAdapter = new CountryWordAdapter(context, groupedCountries, this);
        listView.setAdapter(allCountryAdapter);
        searchAdapter = new CountryInfoAdapter(context, searchResults, this);

        memoryCache = MemoryCache.getInstance();
        spCache = new SpCache(context, "sp_country_list");

        language = MyApplication.getLanguage();
        // Reloads from the server when the in-memory version is missing, when the list was saved
        // for another language, or when the in-memory version differs from the saved one;
        // otherwise the saved entries are used.
        String last_version = memoryCache.get("mcache_country_list_version", String.class);
        String last_lang = spCache.get("sp_country_list_lastlang", "");
        String cur_version = spCache.get("sp_country_list_version", null);
        if (last_version == null || !language.equals(last_lang) || !last_version.equals(cur_version)) {
            showLoading2();
            // Cancelling by tag leaves only one list request in flight.
            ViseHttp.cancelTag("req_tag_getcountry_list");
            ((PostRequest) ViseHttp.POST("vendor-service-global/api/global/ctryList")
                    .tag("req_tag_getcountry_list"))
                    .request(new TypeToken<BaseResult<ArrayList<CountryInfo>>>() {
                    }.getType())
                    .flatMap(new Function<Object, Observable<BaseResult>>() {
                        @Override
                        public Observable<BaseResult> apply(Object baseResult) {
                            BaseResult result = (BaseResult) baseResult;
                            // A non-zero code becomes an error, so it reaches onFail with the
                            // server message instead of reaching onSuccess.
                            if (!"0".equals(result.getCode())) {
                                return Observable.error(new Throwable(result.getMsg()));
                            } else {
                                return Observable.just((BaseResult) baseResult);
                            }
                        }
                    })
                    .subscribe(new ApiCallbackSubscriber<>(new ACallback<BaseResult>() {
                        @Override
                        public void onSuccess(BaseResult data) {
                            handleCountries(data);
                        }

                        private void handleCountries(BaseResult result) {
                            ViseLog.e(result);
                            spCache.put("sp_country_list_lastlang", language);
                            // The reply's msg is kept as the list version and compared on later
                            // loads.
                            spCache.put("sp_country_list_version", result.getMsg());
                            ArrayList<CountryInfo> countryArrayList = (ArrayList<CountryInfo>) result.getData();
                            for (CountryInfo country : countryArrayList) {
                                // Each country is stored under its own id beside the two metadata
                                // keys, and the cached branch below reads every other key back as
                                // a country.
                                spCache.put(country.getId(), GsonUtil.gson().toJson(country));
                            }
                            // groupByWord runs before allCountries is filled, and it sets the
                            // pinyin names that search sorting uses under zh_CN.
                            groupedCountries = groupByWord(countryArrayList);
                            // The adapter still holds the old list object, so the new groups must
                            // be handed to it.
                            allCountryAdapter.setItems(groupedCountries);
                            allCountries.addAll(countryArrayList);
                            hideLoading2();
                            wordsNavigation.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            ViseLog.e(errMsg);
                            hideLoading2();
                            // On failure the list stays as it was and the index is still shown;
                            // the dialog's button only closes the dialog.
                            wordsNavigation.setVisibility(View.VISIBLE);

                            final OkDialog dialog = new OkDialog(context, getString(R.string.commonNetworkErrorTips), getString(R.string.commonOkBtnLabel));
                            dialog.setListener(new OkDialog.OkDialogListener() {
                                @Override
                                public void onButtonClick(int which) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }
                    }));
        } else {
            List<CountryInfo> countryList = new ArrayList<CountryInfo>();
            // Reads every entry of the preference file, skips the language and version keys and
            // parses each remaining value from its JSON string.
            Iterator<? extends Map.Entry<String, ?>> wholeCountryList = spCache.getSp().getAll().entrySet().iterator();
            while (wholeCountryList.hasNext()) {
                Map.Entry<String, ?> entry = wholeCountryList.next();
                if ("sp_country_list_version".equals(entry.getKey()) || "sp_country_list_lastlang".equals(entry.getKey())) {
                    continue;
                }
                countryList.add(GsonUtil.gson().fromJson(entry.getValue().toString(), CountryInfo.class));
            }
            allCountries.addAll(countryList);

            groupedCountries = groupByWord(countryList);
            allCountryAdapter.setItems(groupedCountries);
            wordsNavigation.setVisibility(View.VISIBLE);
        }

        // Attached even while a request is pending; the size check in onScroll keeps it idle until
        // groups exist.
        attachScrollSync();
        wordsNavigation.setOnWordsChangeListener(new WordsNavigation.WordsChangeListener() {
            @Override
            public void onWordChanged(String word) {
                scrollToWord(word);
            }
        });
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_toolbar_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void scrollToWord(String word) {
        for (int idx = 0; idx < groupedCountries.size(); idx++) {
            // Takes the first group whose letter equals word and uses its index as the row
            // position; a letter with no group leaves the list where it was.
            if (word.equals(groupedCountries.get(idx).getWord())) {
                listView.setSelection(idx);
                return;
            }
        }
    }

    /**
     * Buckets countries by the uppercased first character of the name, or under zh_CN by the first
     * letter of its pinyin, so "Chile" and "canada" both land in group "C". An empty name or
     * pinyin makes substring throw. Inside each group, zh_CN sorts by pinyin and other languages
     * use CountryInfo's natural order.
     */
    public List<CountryByWordItem> groupByWord(List<CountryInfo> countryInfoList) {
        List<CountryByWordItem> classStudentList = new ArrayList<CountryByWordItem>();
        Map<String, List<CountryInfo>> temp = new HashMap<String, List<CountryInfo>>();
        if ("zh_CN".equals(language)) {
            for (CountryInfo countryInfo : countryInfoList) {
                String string = countryInfo.getNm();
                String yinpin = PinyinUtil.toPinyin(string);
                // Stored on the country so filterCountries can sort search results by pinyin
                // later.
                countryInfo.setYinpinName(yinpin);
                String word = yinpin.substring(0, 1);
                if (!temp.keySet().contains(word)) {
                    temp.put(word, new ArrayList<CountryInfo>());
                }
                temp.get(word).add(countryInfo);
            }
            for (String word : temp.keySet()) {
                Collections.sort(temp.get(word),new Comparator() {
                    public int compare(Object p1, Object p2){
                        final CountryInfo person1 = (CountryInfo)p1;
                        final CountryInfo person2 = (CountryInfo)p2;
                        return person1.getYinpinName().compareTo(person2.getYinpinName());
                    }
                });
                classStudentList.add(new CountryByWordItem(word, temp.get(word)));
            }
        } else {
            for (CountryInfo countryInfo : countryInfoList) {
                String string = countryInfo.getNm();
                String word = string.substring(0, 1).toUpperCase();
                if (!temp.keySet().contains(word)) {
                    temp.put(word, new ArrayList<CountryInfo>());
                }
                temp.get(word).add(countryInfo);
            }
            for (String word : temp.keySet()) {
                Collections.sort(temp.get(word));
                classStudentList.add(new CountryByWordItem(word, temp.get(word)));
            }
        }
        // Needed because HashMap keys come out in no set order.
        Collections.sort(classStudentList);
        return classStudentList;
    }

    @Override
    public void onCountrySelected(CountryInfo country) {
        // The chosen country goes back as the extra "select_country" with RESULT_OK.
        Intent data = new Intent();
        data.putExtra("select_country", country);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Keeps the letter index in sync with the first visible group while scrolling.
     */
    private void attachScrollSync() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is used directly as an index into groupedCountries, the same
                // row-to-group mapping that scrollToWord uses.
                if (groupedCountries != null && groupedCountries.size() > 0) {
                    wordsNavigation.setTouchIndex(groupedCountries.get(firstVisibleItem).getWord());
                }
            }
        });
    }

    /**
     * Stops syncing the letter index while search results are shown.
     */
    private void detachScrollSync() {
        // A ListView keeps one scroll listener, so setting this empty one replaces the syncing
        // listener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
