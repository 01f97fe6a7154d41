/*
 * Runs an activity where the user picks the brand of an infrared-controlled appliance, then either
 * searches for matching remotes or opens a pairing flow. On create it reads the appliance type,
 * gateway id and optional brand id from the intent, starts the IR SDK and fetches the brand list.
 * It then converts that list on an IO thread into lettered sections for a fast-scroll list, a grid
 * of main brands and a filterable search list. Typing swaps the lettered list for the search list,
 * choosing a brand or pressing search queries remotes, and picking a remote downloads and
 * registers it. Busy flags stop overlapping requests, and SDK callbacks are wrapped through
 * mLivedRef, which onDestroy clears.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.common.fastscrollletter.FastScrollLetter;
import com.meizu.common.fastscrollletter.FastScrollLetterListView;
import com.meizu.common.widget.SearchEditText;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.bean.BrandBean;
import com.meizu.smarthome.biz.ir.ui.SpaceItemDecoration;
import com.meizu.smarthome.biz.ir.ui.adapter.SearchBrandAdapter;
import com.meizu.smarthome.biz.ir.ui.adapter.SearchRemoteAdapter;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.service.IrRemoteTransferService;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;
import com.tiqiaa.remote.entity.Brand;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzRecyclerView;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action2;

public class IrChooseBrandActivity extends BaseActivity {
    private static final String TAG = "SM_" + IrChooseBrandActivity.class.getSimpleName();
    private static final String KEY_APPLIANCE_TYPE = "key_appliance_type";
    private static final String KEY_GATEWAY_DEVICE_ID = "key_gateway_device_id";
    private static final String KEY_SEARCH_BRAND_ID = "key_search_brand_id";
    /**
     * Key of a persisted KvUtil flag recording that the search tip dialog has been shown.
     */
    private static final String KEY_SEARCH_TIP = "key_search_tip";
    /**
     * Request code for the pairing activities; onActivityResult closes this screen when one of
     * them reports pairing success.
     */
    private static final int REQUEST_CODE = 0x1;

    private final LivedRef<IrChooseBrandActivity> mLivedRef = new LivedRef<>(this);
    private int mType;
    private String mGatewayDeviceId;
    /**
     * Full sorted brand list that transform fills on the IO thread in the order Chinese, letter,
     * numeric, other; it then feeds the search adapter and the main-brand grid.
     */
    private List<BrandBean> mBrands = new ArrayList<>();

    private SearchEditText mEditText;
    private FastScrollLetter mFastScrollLetter;

    private BrandAdapter mBrandAdapter;
    private AppRecyclerView mRvBrand;
    private SearchBrandAdapter mSearchBrandAdapter;
    private AppRecyclerView mRvSearch;
    private SearchRemoteAdapter mSearchRemoteAdapter;
    /**
     * True while a remote search is in flight; searchRemote and the editor action ignore new
     * searches while it is set.
     */
    private boolean mSearching = false;
    private KProgressHUD mLoadingDialog;
    private Dialog mSearchDialog;
    /**
     * Subscription of the latest transform run, unsubscribed in onDestroy so its result is not
     * delivered to a destroyed screen.
     */
    private Subscription mTransformSub;
    /**
     * Brand id passed in the intent; any value <= 0, including the default -1, means no automatic
     * brand search.
     */
    private long mSearchBrandId;

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trimmed so that whitespace-only input counts as empty and brings back the lettered
            // list.
            String key = String.valueOf(editable).trim();
            if (TextUtils.isEmpty(key)) {
                mRvSearch.setVisibility(View.GONE);
                mRvBrand.setVisibility(View.VISIBLE);
                mFastScrollLetter.setVisibility(View.VISIBLE);
            } else {
                mRvSearch.setVisibility(View.VISIBLE);
                // Reattaching the brand adapter is needed because a remote search replaces the
                // adapter of mRvSearch with mSearchRemoteAdapter; typing again goes back to brand
                // filtering.
                mRvSearch.setAdapter(mSearchBrandAdapter);
                mRvBrand.setVisibility(View.GONE);
                mFastScrollLetter.setVisibility(View.GONE);

                // The matching rule lives in the SearchBrandAdapter filter; results come back
                // through it.
                mSearchBrandAdapter.getFilter().filter(key);
            }
        }
    };

    /**
     * Set when a download-and-register starts and not reset, since both outcomes finish the
     * activity; repeated remote taps meanwhile are ignored.
     */
    private boolean mStartRegister = false;

    /**
     * Formats the choose-brand string resource with the category name of the given appliance type,
     * used as the action bar title.
     */
    public String getBrandDescByType(int type) {
        return getString(com.meizu.smarthome.ir.R.string.ir_choose_brand,
                IrResourceManager.getCategoryName(type));
    }

    /**
     * A missing intent is replaced by an empty one so the defaults apply; a missing or negative
     * type finishes the activity and returns false, and onCreate then skips all setup.
     */
    private boolean initData() {
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mType = intent.getIntExtra(KEY_APPLIANCE_TYPE, -1);
        mGatewayDeviceId = intent.getStringExtra(KEY_GATEWAY_DEVICE_ID);
        mSearchBrandId = intent.getLongExtra(KEY_SEARCH_BRAND_ID, -1);
        if (mType < 0) {
            finish();
            LogUtil.w(TAG, "unknown appliance type");
            return false;
        }
        return true;
    }

    /**
     * A relaunch carrying a new brand id replaces mSearchBrandId and repeats the automatic brand
     * search; without the extra it becomes -1 and no search runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mSearchBrandId = intent.getLongExtra(KEY_SEARCH_BRAND_ID, -1);
        startSearchingByBrandId(mSearchBrandId);
        LogUtil.i(TAG, "onNewIntent: searchBrandId = " + mSearchBrandId);
    }

    private void initSdk() {
        IrdnaManager.initSdk(this);
        IrRemoteTransferService.start(this);
        // The report tag is "gateway" when a gateway id was passed, otherwise "device_drive".
        String type = TextUtils.isEmpty(mGatewayDeviceId) ? "device_drive" : "gateway";
        Reporter.onActionInitIrSdk(type);
    }

    private void initView() {
        mEditText = findViewById(flyme.support.v7.appcompat.R.id.mc_search_edit);
        mEditText.setHint(getString(R.string.txt_ir_search_input_tip));
        mEditText.addTextChangedListener(mTextWatcher);

        mRvSearch = findViewById(R.id.rv_search);
        mRvSearch.setLayoutManager(new AppLinearLayoutManager(this));
        mSearchBrandAdapter = new SearchBrandAdapter(this);
        mRvSearch.setAdapter(mSearchBrandAdapter);
        // Tapping a brand in the search list runs searchRemote with that brand's key and id.
        mSearchBrandAdapter.setOnItemClickListener(this::searchRemote);

        mSearchRemoteAdapter = new SearchRemoteAdapter(this, mType);
        mSearchRemoteAdapter.setOnItemClickListener(new SearchRemoteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String remoteKey) {
                downloadAndRegister(remoteKey);
            }

            @Override
            public void onManualAddRemote() {
                // Manual adding uses the brandId field that searchRemote stores when a brand is
                // picked from the search list.
                jumpToIrPair(brandId);
            }
        });

        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only actions that carry a key event start a search, and none while another one runs;
            // an empty keyword returns false so the action is not consumed.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (event != null && !mSearching) {
                    String keyword = mEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {
                        return false;
                    }
                    startSearching(keyword);
                    handled = true;
                }
            }
            return handled;
        });

        mFastScrollLetter = findViewById(R.id.v_fast_scroll_letter);
        mRvBrand = findViewById(R.id.rv_brand);
        int screenWidth = ViewUtil.getScreenWidth(this);
        int edgeOffset = ViewUtil.dpToPx(this, 25 * 2);
        int gridWidth = ViewUtil.dpToPx(this, 75);
        int spanCount = 4;
        // Spacing shares the width left after 25dp margins on each side and four 75dp cells over
        // 12 gaps; for a 1080px screen at density 3, (1080 - 150 - 900) / 12 = 2px after integer
        // division.
        int space = (screenWidth - edgeOffset - gridWidth * spanCount) / 12;
        mRvBrand.addItemDecoration(new SpaceItemDecoration(space, spanCount));
        mRvBrand.setLayoutManager(new GridLayoutManager(this, spanCount));
        mBrandAdapter = new BrandAdapter(this);
        mRvBrand.setAdapter(mBrandAdapter);
    }

    private void loadBrandList() {
        // errCode is only logged; the brand list goes to transform whatever its value, and the
        // lettered list is shown once the conversion returns on the main thread.
        IrdnaManager.fetchBrandList(mType, mLivedRef.createOneshotAction2((activity, errCode, brands) -> {
            LogUtil.i(TAG, "errCode = " + errCode);
            transform(brands, mLivedRef.createOneshotAction2((current, names, sections) -> {
                LogUtil.i(TAG, "old list size = " + brands.size() + ", new list size = " + sections.size());
                showBrandList(names, sections);

                // Runs after transform has refilled mBrands, so the main-brand grid and the search
                // adapter both receive the sorted list.
                mBrandAdapter.setData(IrResourceManager.getMainBrandByType(mType, mBrands));
                mSearchBrandAdapter.setData(mBrands);
            }));
        }));
    }

    /**
     * A new list on each call; its order, A to Z then "#", decides the order of the sections
     * transform builds.
     */
    private ArrayList<String> getNavigationLetters() {
        return new ArrayList<String>(Arrays.asList(
                "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
                "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));
    }

    /**
     * names and sections are parallel lists: names.get(i) is the label of the brands in
     * sections.get(i).
     */
    private void showBrandList(ArrayList<String> names, ArrayList<ArrayList<Object>> sections) {
        mFastScrollLetter.initialize(names, sections);
        mFastScrollLetter.setOverlayLetters(names);
        // The scroll offset is returned unchanged.
        mFastScrollLetter.setOffsetCallBack((position, scrollY) -> {
            return scrollY;
        });

        mFastScrollLetter.setNavigationLetters(getNavigationLetters());
        FastScrollLetterListView listView = (FastScrollLetterListView) mFastScrollLetter.getListView();
        listView.setHeaderPaddingTop(50);
        mFastScrollLetter.setCallBack(new FastScrollLetter.FastScrollLetterHeaderObserverCallBack() {
            @Override
            public View createScrollSectionHeaderView(Context context, int viewType, int position, ViewGroup parent) {
                TextView textView = new TextView(context);
                textView.setTextColor(context.getColor(flyme.support.v7.appcompat.R.color.mz_theme_color_blue));
                return textView;
            }

            @Override
            public void bindScrollSectionHeaderView(View view, Context context, int viewType, int section, String label) {
                ((TextView) view).setText(label);
            }

            @Override
            public void disposeScrollSectionHeaderView(ListView listView, int viewType, int section, boolean isScrollStateIdle) {

            }

            @Override
            public View createPinnedSectionHeaderView(Context context, ViewGroup parent) {
                return new View(context);
            }

            @Override
            public void bindPinnedSectionHeaderView(View view, int sectionSize, String sectionName) {
            }

            @Override
            public View createItemView(Context context, int position, int section, Cursor cursor, int columnIndex, int dataType, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_ir_brand, parent, false);
            }

            @Override
            @SuppressLint("DiscouragedPrivateApi")
            public void bindItemView(View view, Context context, int position, int section, Cursor cursor, int columnIndex, int dataType) {
                // Cells of the "data" column hold BrandBean objects, so getString yields their
                // toString text, which serves as the label if the raw object cannot be read.
                int dataColumnIndex = cursor.getColumnIndex("data");
                cursor.getType(dataColumnIndex);
                String name = cursor.getString(dataColumnIndex);

                MatrixCursor matrixCursor = (MatrixCursor) cursor;

                try {
                    // Read the raw cell object of the MatrixCursor to reach the BrandBean
                    Method method = matrixCursor.getClass().getDeclaredMethod("get", int.class);
                    method.setAccessible(true);
                    Object cursorData = method.invoke(matrixCursor, dataColumnIndex);
                    // When the cell is a BrandBean the row shows its name and a tap opens pairing
                    // for its id.
                    if (cursorData instanceof BrandBean) {
                        BrandBean brandBean = (BrandBean) cursorData;
                        name = brandBean.getName();

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                jumpToIrPair(brandBean.getId());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView nameView = view.findViewById(R.id.tv_name);
                nameView.setText(name);
            }
        });
    }

    /**
     * The map step runs on the IO scheduler and the action is called on the main thread; a null
     * action discards the result, and each call replaces mTransformSub.
     */
    public void transform(List<Brand> brands, Action2<ArrayList<String>, ArrayList<ArrayList<Object>>> action) {
        mTransformSub = Observable.just(0).map(o -> {
            long startInMs = SystemClock.elapsedRealtime();
            List<BrandBean> brandBeans = new ArrayList<>();
            brands.forEach(brand -> {
                long id = brand.getId();
                String pinyin = brand.getPinyin();
                String name;
                // The display name falls back from Chinese to English, Taiwan, other and pinyin
                // names; for example an empty Chinese name with English name "Sony" gives "Sony".
                // Brands with none of these are dropped.
                if (!TextUtils.isEmpty(brand.getBrand_cn())) {
                    name = brand.getBrand_cn();
                } else if (!TextUtils.isEmpty(brand.getBrand_en())) {
                    name = brand.getBrand_en();
                } else if (!TextUtils.isEmpty(brand.getBrand_tw())) {
                    name = brand.getBrand_tw();
                } else if (!TextUtils.isEmpty(brand.getBrand_other())) {
                    name = brand.getBrand_other();
                } else if (!TextUtils.isEmpty(brand.getPinyin())) {
                    name = brand.getPinyin();
                } else {
                    name = "";
                }
                if (!TextUtils.isEmpty(name)) {
                    brandBeans.add(new BrandBean(id, name, pinyin));
                }
            });

            List<BrandBean> letterBrands = new ArrayList<>();
            List<BrandBean> chineseBrands = new ArrayList<>();
            List<BrandBean> numericBrands = new ArrayList<>();
            List<BrandBean> otherBrands = new ArrayList<>();
            // Groups are chosen by the first character of the name, with the Chinese check first,
            // then letter, then numeric; anything else goes to the other group.
            brandBeans.forEach(brand -> {
                String name = brand.getName();
                if (StringUtil.startWithChinese(name)) {
                    chineseBrands.add(brand);
                } else if (StringUtil.startWithLetter(name)) {
                    letterBrands.add(brand);
                } else if (StringUtil.startWithNumeric(name)) {
                    numericBrands.add(brand);
                } else {
                    otherBrands.add(brand);
                }
            });

            // Sorting uses only getFirstLetter: Chinese brands through a Chinese-locale Collator,
            // the other groups in natural String order. The stream sort is stable, so brands
            // sharing a first letter keep their input order.
            List<BrandBean> sortedChineseBrands = chineseBrands.stream().sorted((t1, t2) -> {
                Collator collator = Collator.getInstance(Locale.CHINESE);
                return collator.compare(t1.getFirstLetter(), t2.getFirstLetter());
            }).collect(Collectors.toList());
            List<BrandBean> sortedLetterBrands = letterBrands.stream().sorted(Comparator.comparing(BrandBean::getFirstLetter)).
                    collect(Collectors.toList());
            List<BrandBean> sortedNumericBrands = numericBrands.stream().sorted(Comparator.comparing(BrandBean::getFirstLetter)).
                    collect(Collectors.toList());
            List<BrandBean> sortedOtherBrands = otherBrands.stream().sorted(Comparator.comparing(BrandBean::getFirstLetter)).
                    collect(Collectors.toList());

            ArrayList<String> names = new ArrayList<>();
            ArrayList<ArrayList<Object>> sections = new ArrayList<>();
            // Each navigation letter is merged in turn, so sections follow the A to Z, "#" order,
            // and inside a section Chinese brands come before letter, numeric and other ones. A
            // brand whose first letter is none of the 27 labels appears in no section but stays in
            // mBrands.
            getNavigationLetters().forEach(
                    new BrandNameConsumer(this, sortedChineseBrands, names, sections, sortedLetterBrands,
                        sortedNumericBrands, sortedOtherBrands));
            // mBrands is cleared and refilled as the four sorted groups in sequence, the same
            // order the sections use inside each letter.
            mBrands.clear();
            mBrands.addAll(sortedChineseBrands);
            mBrands.addAll(sortedLetterBrands);
            mBrands.addAll(sortedNumericBrands);
            mBrands.addAll(sortedOtherBrands);
            LogUtil.i(TAG, "transform data cost time = " + (SystemClock.elapsedRealtime() -
                    startInMs) + " ms");

            // The Pair carries names and sections to the main thread for the action.
            return new Pair<>(names, sections);
        }).subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.AndroidMain.GET).subscribe(resultPair -> {
            if (action != null) {
                action.call(resultPair.first, resultPair.second);
            }
        });
    }

    /**
     * Consumer used per navigation letter: it merges the four brand groups for that letter,
     * appending in place to the same names and sections lists that transform returns.
     */
    private static class BrandNameConsumer implements Consumer<String> {

        private IrChooseBrandActivity mActivity;
        private List<BrandBean> mChineseBrands;
        private ArrayList<ArrayList<Object>> mSections;
        private ArrayList<String> mNames;
        private List<BrandBean> mLetterBrands;
        private List<BrandBean> mNumericBrands;
        private List<BrandBean> mOtherBrands;

        public BrandNameConsumer(IrChooseBrandActivity activity, List<BrandBean> chineseBrands, ArrayList<String> names,
                                 ArrayList<ArrayList<Object>> sections, List<BrandBean> letterBrands,
                                 List<BrandBean> numericBrands, List<BrandBean> otherBrands) {
            mActivity = activity;
            mChineseBrands = chineseBrands;
            mNames = names;
            mSections = sections;
            mLetterBrands = letterBrands;
            mNumericBrands = numericBrands;
            mOtherBrands = otherBrands;
        }

        @Override
        public void accept(String s) {
            mActivity.merge(mChineseBrands, s, mNames, mSections);
            mActivity.merge(mLetterBrands, s, mNames, mSections);
            mActivity.merge(mNumericBrands, s, mNames, mSections);
            mActivity.merge(mOtherBrands, s, mNames, mSections);
        }
    }

    /**
     * One navigation letter: the Chinese, letter, numeric and other brands starting with target
     * are merged into its section, in that order (what BrandNameConsumer does per letter).
     */
    static void mergeBrandGroups(IrChooseBrandActivity activity, List<BrandBean> chineseBrands, ArrayList<String> names,
                                 ArrayList<ArrayList<Object>> sections, List<BrandBean> letterBrands,
                                 List<BrandBean> numericBrands, List<BrandBean> otherBrands, String target) {
        activity.merge(chineseBrands, target, names, sections);
        activity.merge(letterBrands, target, names, sections);
        activity.merge(numericBrands, target, names, sections);
        activity.merge(otherBrands, target, names, sections);
    }

    /**
     * Appends every brand in the group whose first letter equals target to that letter's section,
     * creating the section and adding its name on the first match. For example, with names [A] and
     * target B, the first B brand opens a new section at index 1. Objects.equals keeps a null
     * first letter from matching any label.
     */
    private void merge(List<BrandBean> brands, String target, ArrayList<String> names, ArrayList<ArrayList<Object>> sections) {
        brands.forEach(brand -> {
            if (Objects.equals(target, brand.getFirstLetter())) {
                if (names.contains(target)) {
                    ArrayList<Object> section = sections.get(names.indexOf(target));
                    section.add(brand);
                } else {
                    ArrayList<Object> section = new ArrayList<>();
                    section.add(brand);
                    sections.add(section);
                    names.add(target);
                }
            }
        });
    }

    /**
     * Ignored when the key is empty or another search is running. The brand id is stored for the
     * manual-add path, and an empty result shows a toast after the remote list replaces the brand
     * list.
     */
    public void searchRemote(String brandKey, long brandId) {
        if (TextUtils.isEmpty(brandKey) || mSearching) {
            return;
        }

        // Set before the request and cleared in its callback, so the editor action cannot start a
        // second search meanwhile.
        mSearching = true;
        this.brandId = brandId;
        showLoadingDialog();
        IrdnaManager.searchRemote(mType, brandKey, -1, mLivedRef.createOneshotAction2(
                (activity, errCode, remotes) -> {
                    mSearching = false;
                    mRvSearch.setAdapter(mSearchRemoteAdapter);
                    mSearchRemoteAdapter.setData(remotes, true);
                    dismissLoadingDialog();
                    if (remotes.isEmpty()) {
                        Toast.makeText(IrChooseBrandActivity.this,
                                getString(R.string.txt_search_empty_result), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Keyword search with -1 as the brand id; the caller has already checked mSearching and the
     * keyword. errCode is not read, and an empty result shows a toast.
     */
    private void startSearching(String keyword) {
        mSearching = true;
        showLoadingDialog();
        IrdnaManager.searchRemote(mType, keyword, -1, mLivedRef.createOneshotAction2(
                (activity, errCode, remotes) -> {
                    mSearching = false;
                    mRvSearch.setAdapter(mSearchRemoteAdapter);
                    mSearchRemoteAdapter.setData(remotes);
                    dismissLoadingDialog();
                    if (remotes.isEmpty()) {
                        Toast.makeText(IrChooseBrandActivity.this,
                                getString(R.string.txt_search_empty_result), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private long brandId;
    /**
     * fid is the remote key chosen in the remote list. After the HUD closes, success goes to
     * onPairSuccess and failure to onPairFailed, and both finish this screen.
     */
    private void downloadAndRegister(String fid) {
        if (mStartRegister) {
            return;
        }
        mStartRegister = true;
        showLoadingDialog();
        IrRemoteManager.downloadAndRegister(fid, mGatewayDeviceId, mLivedRef.createOneshotAction2(
                (activity, result, device) -> {
                    dismissLoadingDialog();
                    if (result) {
                        onPairSuccess(fid, device);
                    } else {
                        onPairFailed();
                    }
                }));
    }

    /**
     * Runs only when mSearchBrandId is positive; both callers pass that same field as brandId.
     */
    private void startSearchingByBrandId(long brandId) {
        if (mSearchBrandId <= 0) {
            return;
        }

        mSearching = true;
        showLoadingDialog();
        IrdnaManager.searchRemote(mType, null, brandId, mLivedRef.createOneshotAction2(
                (activity, errCode, remotes) -> {
                    mSearching = false;
                    dismissLoadingDialog();
                    // With no remotes for the brand, the pairing-failed screen opens and this one
                    // closes.
                    if (remotes.isEmpty()) {
                        ActivityJumpUtils.startActivitySafely(this, IrPairFailedActivity.makeIntent(this));
                        finish();
                    } else {
                        String brand = remotes.get(0).getBrand().getBrand_cn();
                        // The text watcher reacts to setText by attaching the brand adapter and
                        // filtering, so the remote adapter must be set after it or the brand list
                        // would show instead.
                        mEditText.setText(brand);
                        mRvSearch.setAdapter(mSearchRemoteAdapter);
                        mSearchRemoteAdapter.setData(remotes);
                    }
                }));
    }

    private static boolean hasShowSearchTip() {
        return KvUtil.decodeBoolean(KEY_SEARCH_TIP);
    }

    /**
     * The flag is stored before the dialog is built, so the tip shows only once while the stored
     * flag persists, even if the dialog is dismissed without the button.
     */
    private void showSearchTipDialog() {
        if (hasShowSearchTip()) {
            return;
        }

        dismissSearchTipDialog();
        KvUtil.encode(KEY_SEARCH_TIP, true);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_ir_search_tip, null);
        mSearchDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setView(view)
                .setPositiveButton(getString(R.string.i_know), null)
                .setCancelable(true)
                .show();
        mSearchDialog.getWindow().setGravity(Gravity.CENTER);
    }

    private void showLoadingDialog() {
        // A previous HUD is dismissed first so only one is held in mLoadingDialog; the user may
        // cancel it.
        dismissLoadingDialog();
        mLoadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Clearing the field makes repeated calls no-ops.
            mLoadingDialog = null;
        }
    }

    private void dismissSearchTipDialog() {
        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
            mSearchDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_choose_brand);

        LogUtil.i(TAG, "onCreate");
        // Setup runs only when initData succeeded; views are built before loadBrandList and the
        // brand search because their callbacks use the adapters, the edit text and the lists.
        if (initData()) {
            setActionBar(getBrandDescByType(mType));
            initView();
            initSdk();
            loadBrandList();
            startSearchingByBrandId(mSearchBrandId);
            showSearchTipDialog();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The lived reference is cleared and the transform subscription dropped before the dialogs
        // close, so pending callbacks do not reach this screen.
        mLivedRef.clear();
        if (mTransformSub != null) {
            mTransformSub.unsubscribe();
            mTransformSub = null;
        }
        dismissSearchTipDialog();
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pairing activities are started with REQUEST_CODE; a success result also closes this
        // chooser.
        if (requestCode == REQUEST_CODE && resultCode == IrRemotePairActivity.RESULT_CODE_PAIR_SUCCESS) {
            finish();
        }
    }

    /**
     * Reports success to this screen's caller and finishes. finish does not stop the method, so
     * with a device the config screen still opens, carrying its id, name and room, the IR_REMOTE
     * model, the appliance type and the remote key.
     */
    private void onPairSuccess(String fid, @Nullable AddDeviceBean device) {
        setResult(IrRemotePairActivity.RESULT_CODE_PAIR_SUCCESS);
        finish();
        if (device == null) {
            return;
        }
        ActivityJumpUtils.startActivitySafely(this, ConfigDeviceActivity.makeIntent(
                this,
                device.deviceId,
                device.name,
                device.roomId,
                "from_gateway",
                false,
                null,
                DeviceModel.IR_REMOTE,
                false,
                mType,
                fid
        ));
    }

    protected void onPairFailed() {
        ActivityJumpUtils.startActivitySafely(this, IrPairFailedActivity.makeIntent(this));
        finish();
    }

    /**
     * Opens the power-matching step when IrdnaManager requires it for this type, otherwise the
     * pairing screen directly; either result comes back through onActivityResult.
     */
    private void jumpToIrPair(long brandId) {
        Intent intent;
        if (IrdnaManager.shouldAskMatchPower(mType)) {
            intent = IrMatchPowerActivity.makeIntent(this, mType, brandId, mGatewayDeviceId);
        } else {
            intent = IrRemotePairActivity.makeIntent(this, mType, brandId, true, mGatewayDeviceId);
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    private class BrandViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        public BrandViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_brand);
        }
    }

    /**
     * Grid adapter of the main brands; setData keeps the given list itself and redraws every item.
     */
    private class BrandAdapter extends MzRecyclerView.Adapter<BrandViewHolder> {
        private List<BrandBean> items = new ArrayList<>();
        private final Context context;

        public BrandAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(@NonNull BrandViewHolder holder, int position) {
            BrandBean item = items.get(position);
            holder.nameView.setText(item.getName());
            // The listener is replaced on each bind so a recycled cell opens the brand it now
            // shows.
            holder.itemView.setOnClickListener(v -> {
                jumpToIrPair(item.getId());
            });
        }

        @Override
        @NonNull
        public BrandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_ir_brand_main,
                    parent, false);
            return new BrandViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<BrandBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds an intent with no gateway id and brand id -1, so no automatic brand search runs.
     */
    public static Intent makeIntent(Context context, int type) {
        return makeIntent(context, type, null, -1);
    }

    /**
     * A null gatewayDeviceId is reported as "device_drive" by initSdk; a positive searchBrandId
     * starts a remote search for that brand on launch.
     */
    public static Intent makeIntent(Context context, int type, String gatewayDeviceId,
                                    long searchBrandId) {
        return new Intent(context, IrChooseBrandActivity.class)
                .putExtra(KEY_APPLIANCE_TYPE, type)
                .putExtra(KEY_GATEWAY_DEVICE_ID, gatewayDeviceId)
                .putExtra(KEY_SEARCH_BRAND_ID, searchBrandId);
    }
}
