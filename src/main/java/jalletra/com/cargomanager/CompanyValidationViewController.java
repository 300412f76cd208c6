/*
 * Shows the current company verification record and lets the user send a name, phone number and
 * licence photo for it. onConfigureView binds the annotated views and calls loadData, which
 * fetches the record over Volley. detailListener fills the views, shows the remark only when it is
 * non-empty, and leaves the form editable only for status 1 or 3. A tap on the licence image hands
 * picking to the ValidationFragment set through setValidationFragment, and setLicenceFile stores
 * the chosen file. The submit button checks the fields, then submit posts them; on success
 * submitListener locks the form and loads the record again.
 */
package jalletra.com.cargomanager;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.URLConnectionDispatcher;
import com.alverel.http.parser.ModelParser;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.util.TextValidator;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.cargomanager.fragment.ValidationFragment;
import com.jalletra.common.model.Validation;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

@Layout(id = R.layout.ui_company_validation)
public class CompanyValidationViewController extends BaseViewController {

    private Binder binder = new Binder();
    @Binding(format = "{{remark}}", id = R.id.remark_text_view)
    private TextView remarkTextView;
    @Binding(format = "{{status_name}}", id = R.id.status_text_view)
    private TextView statusTextView;
    @Binding(id = meituobang.com.common.R.id.status_image_view)
    private ImageView statusImageView;
    @Binding(id = R.id.remark_container)
    private View remarkContainer;
    @Binding(format = "{{name}}", id = R.id.name_edit_text)
    private TextView nameTextView;
    @Binding(format = "{{phone}}", id = R.id.phone_edit_text)
    private TextView phoneEditText;
    @Binding(id = R.id.loading_container)
    private View loadingContainer;
    @Binding(id = R.id.licence_image_view)
    private ImageView licenceImageView;
    @Binding(id = R.id.hint_text_view)
    private View hintTextView;
    @Binding(id = R.id.submit_button)
    private View submitButton;
    private ValidationFragment validationFragment;

    /**
     * Stays null until setLicenceFile is called, and the submit click listener will not send
     * anything while it is null.
     */
    private File licenceFile;

    @Override
    protected void onConfigureView(View view)
    {
        super.onConfigureView(view);

        // Binding must happen before loadData, because the response and error callbacks use
        // loadingContainer and the other bound fields.
        binder.bindView(this, view);
        hideActionBar();

        loadData();
    }

    /**
     * Handles the /company/show response. On success the whole model goes to the binder first, and
     * then remark, status and image set visibility, edit state and pictures. On failure an
     * ErrorHandler set up with SplashFragment handles the result.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> detailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>()
    {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> result)
        {
            hideLoading();

            if(result.isSuccess())
            {
                JSONModel jsonModel = result.getModel();

                binder.bindData(jsonModel);

                String remark = jsonModel.getString("remark");
                if(TextUtils.isEmpty(remark))
                {
                    remarkContainer.setVisibility(View.GONE);
                }
                else
                {
                    remarkContainer.setVisibility(View.VISIBLE);
                }

                // Status 1 or 3 keeps the fields editable and shows the hint and submit button;
                // any other value locks the fields and hides both through setEnabled.
                int status = jsonModel.getInt("status");

                if(status == 1 || status == 3){
                    setEnabled(true);
                }else{
                    setEnabled(false);
                }

                // Status is 1-based while the array index is 0-based, so status 2 selects
                // statusImages[1].
                statusImageView.setImageResource(Validation.statusImages[status-1]);

                // The same bg_add_image drawable is passed for both drawable arguments, so an
                // image that is missing or fails to load looks like the empty add-photo slot.
                ImageLoader.load(jsonModel.getString("image"), licenceImageView, meituobang.com.common.R.drawable.bg_add_image, meituobang.com.common.R.drawable.bg_add_image);
            }
            else
            {
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(CompanyValidationViewController.this, result);
            }
        }
    };

    /**
     * Runs the checks in order and stops at the first failure with a long toast: an empty name, a
     * phone string that TextValidator.isMobileNumber rejects, then no licence file. submit runs
     * only when all three pass.
     */
    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if(TextUtils.isEmpty(nameTextView.getText()))
            {
                ToastUtil.showLong("请输入名字！");
                return;
            }

            if(!TextValidator.isMobileNumber(phoneEditText.getText().toString()))
            {
                ToastUtil.showLong("请输入有效的电话号码！");
                return;
            }

            if(licenceFile == null)
            {
                ToastUtil.showLong("请选择身份证照片！");
                return;
            }

            submit();
        }
    };
    /**
     * Needs validationFragment to have been set through setValidationFragment before the first
     * tap.
     */
    @OnClick(id = R.id.licence_image_view)
    private View.OnClickListener licenceImageViewListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            validationFragment.selectLicenceImage();
        }
    };

    /**
     * Makes a GET request for the company record, parsed by JSONModelParser. A transport error
     * only hides the loading overlay and leaves the views unchanged.
     */
    private void loadData()
    {
        String url = ContextProvider.getBaseURL() + "/company/show";

        HttpRequest<ModelResult<JSONModel>> httpRequest = new HttpRequest<>(url, detailListener);

        httpRequest.setParser(new JSONModelParser());
        httpRequest.setErrorListener(new HttpRequest.ErrorListener()
        {
            @Override
            public void onError(HttpRequest<?> request, HttpError error)
            {
                hideLoading();
            }
        });

        VolleyDispatcher.getInstance().dispatch(httpRequest);

        // The overlay is shown after the request is dispatched; both the result path and the error
        // path hide it again.
        showLoading();
    }

    public void setValidationFragment(ValidationFragment validationFragment)
    {
        this.validationFragment = validationFragment;
    }

    /**
     * Posts the name, the phone and the licence file (as "image") through URLConnectionDispatcher.
     * ModelParser over Void means only the success flag and the description of the reply are used.
     */
    private void submit()
    {
        String url = ContextProvider.getBaseURL() + "/company/auth";

        HttpRequest<ModelResult<Void>> httpRequest = new HttpRequest<>(url, submitListener);

        httpRequest.setMethod(Request.Method.POST);

        httpRequest.addParam("name", nameTextView.getText().toString());
        httpRequest.addParam("phone", phoneEditText.getText().toString());
        httpRequest.addFile("image", licenceFile);
        httpRequest.setErrorListener(new HttpRequest.ErrorListener()
        {
            @Override
            public void onError(HttpRequest<?> request, HttpError error)
            {
                hideLoading();
            }
        });

        httpRequest.setParser(new ModelParser<>(Void.class));

        URLConnectionDispatcher.getInstance().dispatch(httpRequest);
        submitButton.setEnabled(false);
        showLoading();
    }

    /**
     * On success the form is locked and the record is loaded again, so the server's new status and
     * remark replace what is on screen. On failure ErrorHandler runs and the server's description
     * is also shown as a toast.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>()
    {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> result)
        {
            hideLoading();

            if(result.isSuccess())
            {
                ToastUtil.showLong("上传成功！");
                setEnabled(false);
                loadData();
            }
            else
            {
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(CompanyValidationViewController.this, result);
                ToastUtil.showLong(result.getDesc());
            }
        }
    };

    /**
     * The flag drives whether the fields and licence image accept input. The hint and submit
     * button are visible only when the flag is true; otherwise they are set to GONE, so they take
     * up no layout space.
     */
    private void setEnabled(boolean enabled)
    {
        nameTextView.setEnabled(enabled);
        phoneEditText.setEnabled(enabled);
        licenceImageView.setEnabled(enabled);

        if(enabled) {
            hintTextView.setVisibility(View.VISIBLE);
        }else{
            hintTextView.setVisibility(View.GONE);
        }

        if(enabled) {
            submitButton.setVisibility(View.VISIBLE);
        }else{
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * The file is kept for the upload, but the preview comes from the URI that Crop.getOutput
     * reads out of the result intent, not from the file.
     */
    public void setLicenceFile(File file, Intent intent){
        this.licenceFile = file;

        Uri uri = Crop.getOutput(intent);

        licenceImageView.setImageURI(uri);
    }

    private void showLoading()
    {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's space in the layout.
     */
    private void hideLoading()
    {
        loadingContainer.setVisibility(View.INVISIBLE);
        // Loading ends with the upload too, so submit takes taps again (it was disabled in submit).
        submitButton.setEnabled(true);
    }
}
