/*
 * Shows the phone's contacts as a single-choice list inside an ActionSheet and sends the chosen
 * contact to the server. onConfigureView builds the toolbar and the bottom buttons, creates the
 * adapter, then calls getPhoneContacts to fill it from the contacts provider. Tapping the done
 * button posts the first selected row's name and mobile through addContactLoad.
 * addContactsListener handles the reply. On success it notifies the optional OnAddContacListener,
 * closes this sheet and opens a success sheet. On failure it resets the adapter and opens a
 * failure sheet.
 */
package com.jalletra.common.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.jalletra.common.adapter.ContactsListAdapter;
import com.jalletra.common.dialog.AddContactFailDialog;
import com.jalletra.common.dialog.AddContactSuccDialog;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

import meituobang.com.common.R;

/**
 * The ActionSheet given through setActionSheet must be set before any button or reply arrives,
 * because the cancel, back and success paths all call dismiss on it.
 */
public class ContactsPhonesListFragment extends BaseViewController {
    ListResult<JSONModel> listResult;
    private ContactsListAdapter mAdapter;
    private ListView mListView;
    private ActionSheet actionSheet;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;

    }
    private Binder binder = new Binder();
    TextView contactAddContacts;
    TextView mobileAddContacts;
     /**
      * Only entry 0 of getSelected() is sent, using its "mobile" and "name" keys as filled by
      * getPhoneContacts. With nothing selected, a short toast asks the user to pick a contact and
      * no request is made.
      */
     View.OnClickListener addContactsClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mAdapter.getSelected().size()>0){
                addContactLoad(mAdapter.getSelected().get(0).getString("mobile"), mAdapter.getSelected().get(0).getString("name"));
            }else{
                ToastUtil.showShort("请选择联系人");
            }

        }
     };
    View.OnClickListener cancalClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };
    public ContactsPhonesListFragment() {
        setLayoutId(R.layout.fragment_contacts_list_layout);
    }
    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        binder.bindView(this, rootView);


        // The action bar layout carries the title text and a back icon; the back button closes the
        // hosting sheet rather than an activity.
        Toolbar toolbar = (Toolbar) setActionBarLayout(R.layout.ab_title_right).findViewById(R.id.toolbar_actionbar);
        TextView titleTextView =(TextView)toolbar.findViewById(R.id.ab_title_text_view);
        titleTextView.setText("常用联系人");
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(closeButtonListener);
        listResult =new ListResult<JSONModel>();
        mListView = (ListView)rootView.findViewById(R.id.listview);

        contactAddContacts = (TextView) rootView.findViewById(R.id.contact_add_contacts);
        mobileAddContacts = (TextView) rootView.findViewById(R.id.mobile_add_contacts);
        // The left button is labelled cancel and dismisses the sheet; the right one is labelled
        // done and submits the selection.
        contactAddContacts.setText("取消");
        mobileAddContacts.setText("完成");
        mobileAddContacts.setOnClickListener(addContactsClickListener);
        contactAddContacts.setOnClickListener(cancalClickListener);
        // The adapter must exist before getPhoneContacts runs, since that method hands its rows to
        // mAdapter.
        mAdapter = new ContactsListAdapter();
        mListView.setAdapter(mAdapter);
        getPhoneContacts();

    }
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           actionSheet.dismiss();
        }
    };
    // 联系人ID的列名
    private static final String PHONES_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    // 联系人名称的列名
    private static final String PHONES_DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    // 电话号码的列名
    private static final String PHONES_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    // 头像ID的列名
    private static final String PHONES_PHOTO_ID = ContactsContract.CommonDataKinds.Phone.PHOTO_ID;

    /**
     * The order of this projection fixes the column positions used by the *_INDEX constants below.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
            PHONES_DISPLAY_NAME, PHONES_NUMBER, PHONES_PHOTO_ID,PHONES_CONTACT_ID };
    /**
     * Each index must match its column's position in PHONES_PROJECTION; reordering one without the
     * other reads the wrong column.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    private static final int PHONES_CONTACT_ID_INDEX = 3;
    ArrayList<JSONModel> jsonModelArrayList = new ArrayList<JSONModel>();
    /**  存储联系人的姓名和电话号码 */
    private ArrayList<String> mContactsName = new ArrayList<String>();
    private ArrayList<String> mContactsNumber = new ArrayList<String>();

    /**
     * Queries every phone row, not every contact, so a contact with two numbers yields two list
     * entries. Rows whose number is null or "" are skipped. Each kept row becomes a JSONModel
     * holding only "name" and "mobile", appended to jsonModelArrayList, which is not cleared here.
     * The adapter is then set to single choice and edit mode. A null cursor leaves the list empty,
     * but the adapter is still configured.
     */
    private void getPhoneContacts() {
        ContentResolver resolver = getActivity().getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {

                //得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);

                //当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber))
                    continue;

                //得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                //得到联系人ID
                Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

                //得到联系人头像ID
                Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

                JSONModel jsonModel = new JSONModel();
                jsonModel.set("name", contactName);
                jsonModel.set("mobile", phoneNumber);
                jsonModelArrayList.add(jsonModel);

            }

            phoneCursor.close();
        }



        mAdapter.setModels(jsonModelArrayList);
        mAdapter.setIsChoiceSingle(true);
        mAdapter.setEditModel(true);
    }
    private HttpRequest.ResultListener<ModelResult<JSONModel>> addContactsListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, final ModelResult<JSONModel> data) {
            // The success path reports the contact to the callback first, then dismisses this
            // sheet, then shows AddContactSuccDialog in a new ActionSheet tagged "succ" on the
            // activity's fragment manager.
            if (data.isSuccess()) {
                // The callback is optional. The contact is read from the request, because the
                // selection may have changed while the request was in flight.
                String mobile = request.getParams().get("mobile");
                String name = request.getParams().get("name");
                if(null!=onAddContacListener){
                    onAddContacListener.onAddContact(mobile,name);
                }
                actionSheet.dismiss();

                ActionSheet succActionSheet = new ActionSheet();
                AddContactSuccDialog succDialog = new AddContactSuccDialog();
                succDialog.setActionSheet(succActionSheet);
                succDialog.setMobileName(mobile, name);
                succActionSheet.setViewController(succDialog);

                succActionSheet.show(getActivity().getSupportFragmentManager(), "succ");

            } else {
                // On failure the adapter's map is reset and the list redrawn before a separate
                // ActionSheet with AddContactFailDialog is shown under the tag "fail". The
                // original sheet stays open.
                mAdapter.clearMap();
                mAdapter.notifyDataSetChanged();
                ActionSheet actionSheet = new ActionSheet();
                AddContactFailDialog failDialog = new AddContactFailDialog();
                failDialog.setActionSheet(actionSheet);
                actionSheet.setViewController(failDialog);
                actionSheet.show(getActivity().getSupportFragmentManager(), "fail");

            }
        }
    };
    /**
     * Sends a POST to the base URL plus "/contact/store" with form params "mobile" and "name".
     * JSONModelParser parses the body, and the reply is delivered to addContactsListener.
     */
    private void addContactLoad(String mobile, String name) {
        String url = ContextProvider.getBaseURL() + "/contact/store";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, addContactsListener);
        req.setMethod(Request.Method.POST);
        req.addParam("mobile", mobile);
        req.addParam("name", name);

        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }
/**
 * Receives the mobile and name that the server accepted, after a successful store and before the
 * sheet is dismissed.
 */
public interface OnAddContacListener{
    void onAddContact(String mobile, String name);
}
    /**
     * Optional; when null, a successful store still dismisses the sheet and shows the success
     * dialog.
     */
    private OnAddContacListener onAddContacListener;

    public OnAddContacListener getOnAddContacListener() {
        return onAddContacListener;
    }

    public void setOnAddContacListener(OnAddContacListener onAddContacListener) {
        this.onAddContacListener = onAddContacListener;
    }
}
