/*
 * Shows the user's saved contacts in a list fetched from the server, and lets them add, select and
 * delete entries. The hosting intent's extras set a share flag, a manager or driver role and a
 * share id, which onConfigureView passes to the ContactsListAdapter before the first load. Adding
 * by hand or from the phone opens an ActionSheet whose add callback clears the adapter and calls
 * load again. Three listeners flip the adapter's edit mode and swap the action-bar buttons and the
 * up and down bars, and deleting posts the selected ids, then reloads and shows a result sheet.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.jalletra.common.adapter.ContactsListAdapter;
import com.jalletra.common.dialog.DeleteContactFailDialog;
import com.jalletra.common.dialog.DeleteContactSuccDialog;
import com.jalletra.common.ui.AddContactDialog;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

import meituobang.com.common.R;

/**
 * 联系人列表
 */
@ActionBar(title = "常用联系人")
public class ContactsListFragment extends BaseFragment {
    /**
     * Intent extra keys read in onActivityCreated: SHARE_SHARE holds a boolean share flag,
     * MANAGER_DRIVER an int role and SHARE_CARGO_ORDER_ID a string id passed on to the adapter.
     */
    public static final String SHARE_SHARE = "key.is.share";
    public static final String MANAGER_DRIVER = "key.manager.driver";
    public static final String SHARE_CARGO_ORDER_ID = "key.share.id";
    /**
     * Values for the MANAGER_DRIVER extra; only SHARE_DRIVER changes the adapter, and a missing
     * extra reads as 0, which matches neither.
     */
    public static final int SHARE_MANAGER = 1;
    public static final int SHARE_DRIVER = 2;
    /**
     * Given this fragment and the root view in onConfigureView; the view fields below are still
     * set explicitly by findViewById there.
     */
    private Binder binder = new Binder();

    private ListView mListView;

    TextView mobileAddContacts;

    TextView contactAddContacts;

    TextView contactsCancel;

    TextView contactsEdit;

    /**
     * The down bar is shown only after the edit listener and the up bar after either cancel
     * listener; the mode listeners switch the two together.
     */
    LinearLayout down;

    LinearLayout up;

    private ContactsListAdapter mAdapter;
    private String nameStr;
    private String mobileStr;
    /**
     * isShare, shareManagerDriver and shareId come from the intent in onActivityCreated and are
     * only read when onConfigureView configures the adapter, so they must be set before that.
     */
    private boolean isShare;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyTilte;
    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    private int shareManagerDriver;
    private String shareId;

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        binder.bindView(this, rootView);

        showContent();

        // 创建头部ActionBar
        View actionBarView = setActionBarLayout(R.layout.ab_contacts_list);
        // configureActionBar sets the back icon and its click listener on the toolbar inside the
        // inflated action-bar layout; the edit and cancel buttons are looked up in that same
        // layout below.
        configureActionBar(actionBarView);

        Toolbar toolbar = (Toolbar) actionBarView.findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);

        mListView = (ListView) rootView.findViewById(R.id.listview);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
        TextView allAddButton = (TextView) rootView.findViewById(R.id.all_add);

        contactsEdit = (TextView) actionBarView.findViewById(R.id.contacts_edit);
        contactsCancel = (TextView) actionBarView.findViewById(R.id.contacts_cancel);
        contactAddContacts = (TextView) rootView.findViewById(R.id.contact_add_contacts);
        mobileAddContacts = (TextView) rootView.findViewById(R.id.mobile_add_contacts);
        up = (LinearLayout) rootView.findViewById(R.id.up);
        down = (LinearLayout) rootView.findViewById(R.id.down);

        cancelButton.setOnClickListener(cancelbuttonClickListtener);
        allAddButton.setOnClickListener(allAddClickListtener);
        contactsEdit.setOnClickListener(contactsEditClickListtener);
        contactsCancel.setOnClickListener(contactsCancelClickListtener);
        mobileAddContacts.setOnClickListener(mobileAddContactsClickListener);
        contactAddContacts.setOnClickListener(contactAddContactsClickListener);

        // The adapter is built from the intent values before load runs, because
        // contactsListListener writes into it when the response arrives.
        mAdapter = new ContactsListAdapter();
        mAdapter.setActivity(getActivity());
        mAdapter.setIsShare(isShare);
        // Only the driver role flips the adapter; SHARE_MANAGER and a missing extra both leave its
        // default.
        if (shareManagerDriver == SHARE_DRIVER) {
            mAdapter.setIsDriver(true);
        }
        mAdapter.setShareId(shareId);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(contactsItmeClickListener);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.empty_image);
        emptyTilte = (TextView) rootView.findViewById(R.id.empty_title);

        // 加载数据
        load();
    }

    @Override
    public void onActivityCreated(Activity a) {
        super.onActivityCreated(a);
        setContentView(R.layout.fragment_contacts_list_layout);
        // Missing extras default to 0 for the role, null for the share id and false for the share
        // flag.
        shareManagerDriver = a.getIntent().getIntExtra(MANAGER_DRIVER, 0);
        shareId = a.getIntent().getStringExtra(SHARE_CARGO_ORDER_ID);
        isShare = a.getIntent().getBooleanExtra(SHARE_SHARE, false);
    }

    @Override
    protected void configureActionBar(View view) {
        super.configureActionBar(view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(backButtonListener);
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /***************************
     * 手动添加联系人
     *****************************************************/
    View.OnClickListener mobileAddContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens AddContactDialog in a new ActionSheet sized to the content height; on each add
            // the callback stores the mobile and name, empties the adapter and fetches the whole
            // list again rather than inserting one row.
            ActionSheet actionSheet = new ActionSheet();

            AddContactDialog selectViewController = new AddContactDialog();
            selectViewController.setActivity(getActivity());
            selectViewController.setActionSheet(actionSheet);
            actionSheet.setViewController(selectViewController);
            actionSheet.setHeight(getContentHeight());
            actionSheet.show(getActivity().getSupportFragmentManager(), "add");
            selectViewController.setOnAddContacListener(new AddContactDialog.OnAddContacListener() {
                @Override
                public void onAddContact(String mobile, String name) {
                    mobileStr = mobile;
                    nameStr = name;
                    mAdapter.clear();
                    load();
                }
            });
        }
    };

    /***************************
     * 从手机导入联系人
     *****************************************************/
    View.OnClickListener contactAddContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as manual add, but the sheet hosts ContactsPhonesListFragment under the
            // tag list, so a contact picked from the phone also triggers a clear and full reload.
            ActionSheet actionSheet = new ActionSheet();

            ContactsPhonesListFragment selectViewController = new ContactsPhonesListFragment();
            selectViewController.setActivity(getActivity());
            selectViewController.setActionSheet(actionSheet);
            actionSheet.setViewController(selectViewController);
            actionSheet.setHeight(getContentHeight());
            actionSheet.show(getActivity().getSupportFragmentManager(), "list");
            selectViewController.setOnAddContacListener(new ContactsPhonesListFragment.OnAddContacListener() {
                @Override
                public void onAddContact(String mobile, String name) {
                    mobileStr = mobile;
                    nameStr = name;
                    mAdapter.clear();
                    load();
                }
            });
        }
    };

    /***************************
     * 取消编辑模式设置
     *****************************************************/
    View.OnClickListener contactsCancelClickListtener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each mode listener toggles the adapter and derives the buttons from the old value:
            // coming from edit mode (true), the adapter goes to false, contactsEdit shows and
            // contactsCancel hides. This one also restores the up bar and calls clearMap without
            // sending a delete.
            boolean isEditMode = mAdapter.isEditMode();
            mAdapter.setEditModel(!isEditMode);
            contactsEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            contactsCancel.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            up.setVisibility(View.VISIBLE);
            down.setVisibility(View.GONE);
            mAdapter.clearMap();
        }
    };
    /***************************
     * 编辑模式设置
     *****************************************************/
    View.OnClickListener contactsEditClickListtener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the same way as the cancel listener but shows the down bar instead of the up
            // bar and leaves the adapter's map as it is.
            boolean isEditMode = mAdapter.isEditMode();
            mAdapter.setEditModel(!isEditMode);
            contactsEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            contactsCancel.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            up.setVisibility(View.GONE);
            down.setVisibility(View.VISIBLE);
        }
    };


    /***************************
     * 全选操作
     *****************************************************/
    View.OnClickListener allAddClickListtener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delegates to the adapter's setAllSelected; the fragment keeps no selection state of
            // its own.
            mAdapter.setAllSelected();
        }
    };

    /**
     * 编辑模式 取消并删除选中项目
     */
    View.OnClickListener cancelbuttonClickListtener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves edit mode like the cancel listener, then deleteRecord reads the adapter's
            // selection before clearMap is called, so the request is built from what was chosen
            // while editing.
            boolean isEditMode = mAdapter.isEditMode();
            mAdapter.setEditModel(!isEditMode);
            contactsEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            contactsCancel.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            up.setVisibility(View.VISIBLE);
            down.setVisibility(View.GONE);
            deleteRecord();
            mAdapter.clearMap();
        }
    };

    private AdapterView.OnItemClickListener contactsItmeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    /**
     * 联系人列表
     */
    private HttpRequest.ResultListener<ListResult<JSONModel>> contactsListListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            // Success with rows hands the whole ListResult to the adapter and shows the edit
            // button; success with no rows hides both mode buttons and shows the empty layout with
            // the htmlString text. Every reload after the first is preceded by mAdapter.clear(),
            // so an empty result leaves the list empty; a failure only toasts the server's
            // description.
            if (data.isSuccess()) {
                if (data.getModels().size() != 0) {
                    contactsEdit.setVisibility(View.VISIBLE);
                    mAdapter.setData(data);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    contactsEdit.setVisibility(View.GONE);
                    contactsCancel.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    mListView.setEmptyView(emptyImage);
                    emptyTilte.setText(htmlString());
                    emptyImage.setBackgroundResource(R.drawable.empty_contacts);
                }

            } else {
                ToastUtil.showLong(data.getDesc());
            }
        }
    };
    /**
     * 删除联系人
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> deleteContactsListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request
                , ModelResult<JSONModel> data) {
            // After a successful delete the list is cleared and refetched and a success sheet is
            // shown under the tag dsucc; on failure only the fail sheet is shown and the list
            // keeps its rows.
            if (data.isSuccess()) {
                mAdapter.clear();
                load();
                ActionSheet actionSheet = new ActionSheet();
                DeleteContactSuccDialog succDialog = new DeleteContactSuccDialog();
                succDialog.setActionSheet(actionSheet);
                actionSheet.setViewController(succDialog);
                actionSheet.show(getActivity().getSupportFragmentManager(), "dsucc");
            } else {
                ActionSheet actionSheet = new ActionSheet();
                DeleteContactFailDialog failDialog = new DeleteContactFailDialog();
                failDialog.setActionSheet(actionSheet);
                actionSheet.setViewController(failDialog);
                actionSheet.show(getActivity().getSupportFragmentManager(), "dfail");
            }
        }
    };

    /**
     * 获取联系人列表
     */
    private void load() {
        // Fetches every contact in one request with no parameters; JSONListParser turns the
        // response into the ListResult that contactsListListener receives.
        String url = ContextProvider.getBaseURL() + "/contact";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, contactsListListener);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * 删除联系人
     */
    private void deleteContactLoad(String ids) {
        // ids is one comma-separated string built by deleteRecord and posted as a single
        // parameter, so one request covers all selected contacts.
        String url = ContextProvider.getBaseURL() + "/contact/destroy";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, deleteContactsListener);
        req.setMethod(Request.Method.POST);
        req.addParam("ids", ids);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * 删除编辑模式中选中的项目
     */
    private void deleteRecord() {
        // Joins each selected row's integer id with commas and no trailing separator: ids 3, 7 and
        // 12 give "3,7,12", and a single id 5 gives "5". With nothing selected the string is empty
        // and no request is sent.
        ArrayList<JSONModel> selected = mAdapter.getSelected();
        int size = selected.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append("" + selected.get(i).getInt("id"));
            if (i != size - 1) {
                sb.append(",");
            }
        }
        String ids = sb.toString();
        if (!TextUtils.isEmpty(ids)) {
            deleteContactLoad(ids);
        }
    }

    /**
     * 空页面显示的描述信息
     */
    private Spanned htmlString() {
        // Two font spans, the first dark and the second red, shown as the empty-list title by
        // contactsListListener.
        return Html.fromHtml("<font color='#1c1c1c'>您还没有联系人信息，\n</font><font color='#FF432F'>\n请先去添加！</font> ");
    }
}
