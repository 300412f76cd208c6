/*
 * Shows a bottom action sheet with camera, gallery and cancel buttons, and starts an image-capture
 * or content-picker activity for the choice. Callers set an output file and a request code before
 * calling show. show attaches this controller to the ActionSheet and displays it. onConfigureView
 * wires the three listeners to their views by id. Each button first dismisses the sheet. The
 * result comes back to the hosting activity's onActivityResult under the stored request code.
 */
package com.jalletra.common.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;

import java.io.File;

import meituobang.com.common.R;

public class SelectImageDialog extends ViewController {

	/**
	 * Passed as EXTRA_OUTPUT by both camera and gallery buttons, so setOutFile must have been
	 * called before either is tapped.
	 */
	private File outFile;
	
	private Binder binder;
	
	private ActionSheet actionSheet;
	
	/**
	 * Stays 0 unless setRequestCode is called, and the activity result is matched on this value.
	 */
	private int requestCode;
	
	@OnClick(tag="camera_button")
	private View.OnClickListener cameraButtonListener;
	
	@OnClick(tag="gallery_button")
	private View.OnClickListener galleryButtonListener;
	
	@OnClick(tag="cancel_button")
	private View.OnClickListener cancelButtonListener; 
	
	public SelectImageDialog() {
		setLayoutId(R.layout.dialog_select_image);
		
		binder = new Binder();
		actionSheet = new ActionSheet();

		cameraButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionSheet.dismiss();
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("return-data", false);
				// EXTRA_OUTPUT asks the camera app to write the full-size image into outFile
				// rather than return a small bitmap in the result.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
				getActivity().startActivityForResult(intent, requestCode);
			}
		};
		
		galleryButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionSheet.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
				getActivity().startActivityForResult(intent, requestCode);
			}
		};
		
		cancelButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionSheet.dismiss();
			}
		};
	}
	
	/**
	 * Any existing file at the path is removed, so the file is only present afterwards if the
	 * picked activity writes it again.
	 */
	public void setOutFile(File outFile) {
		this.outFile = outFile;
		if(outFile.exists()) {
			try {
				outFile.delete();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void show(FragmentManager fragmentManager) {
		actionSheet.setViewController(this);
		// The fragment tag is empty, so this sheet can't be looked up by tag through the
		// FragmentManager.
		actionSheet.show(fragmentManager, "");
		
	}
	
	public void dismiss() {
		actionSheet.dismiss();
	}
	
	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		
		binder.bindView(SelectImageDialog.this, getView());
		
		// The listeners are attached here by id as well as through the binder call above.
		getView().findViewById(R.id.camera_button).setOnClickListener(cameraButtonListener);
		getView().findViewById(R.id.gallery_button).setOnClickListener(galleryButtonListener);
		getView().findViewById(R.id.cancel_button).setOnClickListener(cancelButtonListener);
	}

	public boolean isShowing() {
		return actionSheet.isShowing();
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
}
