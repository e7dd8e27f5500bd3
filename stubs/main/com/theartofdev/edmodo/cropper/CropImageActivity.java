// Stands in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper, not served): lets the user
// pick an image when none was given, shows it and, on the crop button, saves the kept part as a JPEG in the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private CropImageView cropImageView;
    private Uri source;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropImageView = new CropImageView(this);
        cropImageView.setOptions((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES),
                intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        // The crop button is a plain button under the image, while the library puts it in the
        // action bar menu.
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_BUTTON_TITLE);
        crop.setText(title != null ? title : "Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        source = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable(CropImage.EXTRA_SOURCE)
                : (Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            load();
        } else if (savedInstanceState == null) {
            // Only a content picker is offered here, where the library's chooser also lists camera
            // apps.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) return;
        source = resultCode == RESULT_OK ? CropImage.getPickImageResultUri(this, data) : null;
        if (source != null) {
            load();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CropImage.EXTRA_SOURCE, source);
    }

    private void load() {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // The image is decoded as stored, without the library's rotation by its EXIF
            // orientation.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IOException("Cannot decode image " + source));
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    private void crop() {
        if (bitmap == null) return;
        // The kept part follows from the options and the image size alone, since the user cannot
        // move or resize the frame as in the library.
        Rect kept = CropImageView.cropRect(bitmap.getWidth(), bitmap.getHeight(),
                getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        Bitmap cropped = Bitmap.createBitmap(bitmap, kept.left, kept.top, kept.width(), kept.height());
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
        finish();
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
