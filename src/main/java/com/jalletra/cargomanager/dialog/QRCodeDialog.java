package com.jalletra.cargomanager.dialog;

import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.QRCodeView;

/**
 * Shows a cargo's QR code inside an ActionSheet. The caller sets the sheet and the values before
 * the view is configured.
 */
@Layout(id = R.layout.dialog_qrcode_layout)
public class QRCodeDialog extends ViewController {
    private Binder binder = new Binder();

    private ActionSheet actionSheet;

    private String qrStr;

    private String cargoCId;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    /**
     * Call this before onConfigureView. That method reads both values once, so later calls do not
     * update the view.
     */
    public void setQRCode(String qr, String cargoId) {
        this.qrStr = qr;
        this.cargoCId = cargoId;
    }

    @Binding(id = R.id.qrcode)
    private QRCodeView qrCodeImage;

    @Binding(id = R.id.cargo_cid)
    private TextView cargoCIdView;

    @OnClick(id = R.id.close_button)
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If no sheet was set, the close button does nothing.
            if (actionSheet != null) {
                actionSheet.dismiss();
            }
        }
    };

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(QRCodeDialog.this, getView());
        cargoCIdView.setText(this.cargoCId);
        qrCodeImage.setData(qrStr);
    }

}
