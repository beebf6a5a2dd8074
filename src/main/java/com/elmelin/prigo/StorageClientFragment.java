package com.elmelin.prigo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the system picker for an image document and hands its answer back to the caller.
 */
public class StorageClientFragment extends Activity {
	private static final int READ_REQUEST_CODE = 42;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, READ_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// A cancelled pick goes back as RESULT_CANCELED, with no data.
		setResult(resultCode, resultData);
		finish();
	}
}
