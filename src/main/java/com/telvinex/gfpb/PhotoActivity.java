/*
 * Draws the game name, account and password from the intent as text on a bitmap and shows it in
 * the photo ImageView. It then tries to write that same bitmap as a PNG to the public pictures
 * folder, toasting only when the write succeeds.
 */
package com.telvinex.gfpb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the account and password a quick registration made, drawn in a picture, and keeps that
 * picture in the pictures folder when storage may be written, so the player does not lose them.
 */
public class PhotoActivity extends Activity {
    private static final String TAG = "PhotoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("layout_photo", "layout", getPackageName()));

        String account = getIntent().getStringExtra("G_ACC");
        String password = getIntent().getStringExtra("G_PWD");

        // ARGB_8888 at 600 x 240 takes 600*240*4 = 576,000 bytes in memory.
        Bitmap bitmap = Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x20, 0x20, 0x30));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        // drawText's y is the text baseline, so with 36-pixel text the rows sit at 60, 130 and
        // 190, and the last row ends inside the 240-pixel height.
        canvas.drawText(LoginActivity.G_Game_name, 30, 60, paint);
        canvas.drawText("帳號：" + account, 30, 130, paint);
        canvas.drawText("密碼：" + password, 30, 190, paint);
        ((ImageView) findViewById(getResources().getIdentifier("photo", "id", getPackageName()))).setImageBitmap(bitmap);

        // The permission is only checked here, never requested; without it the picture is shown
        // but not saved, and no toast appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                // The file is named by game and account, so a second picture for the same account
                // replaces the first.
                FileOutputStream out = new FileOutputStream(new File(dir, LoginActivity.G_Game + "_" + account + ".png"));
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                Toast.makeText(this, "帳號密碼已存入相簿", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }
}
