/*
 * Shows one image and lets the user replace it from the gallery or delete it. The "type" extra
 * picks profile-photo mode or "bill" mode; bill mode uploads a receipt for order_id and hides
 * delete. Tapping change runs the storage permission check on Android 6.0 and later, then
 * getImage, then onActivityResult, which shrinks the picked bitmap, saves it as a PNG and passes
 * the file to fileUpload. fileUpload and deletePhoto post delayed tasks that send the stored
 * user_id and handle the reply on the UI thread. The fields type, order_id and image_path carry
 * state between these steps.
 */
package com.fenmero.user;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.tedpermission.PermissionListener;
import com.fenmero.library.tedpermission.TedPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends BaseCompatActivity implements View.OnClickListener {

    // top
    ImageView top_back;
    ImageView iv;

    // textview
    TextView change;
    TextView delete;

    // glide
    RequestManager mGlideRequestManager;

    // request code
    private static final int PICK_IMAGE = 9189;

    // etc
    String image_path = "";
    Uri mCurrentPhotoPath;
    /**
     * An empty value means profile-photo mode; "bill" switches the save folder, the upload
     * endpoint and the Glide fallback, and adds order_id to the upload.
     */
    String type = "";
    /**
     * Set only in bill mode, and it stays 0 when the extra is absent, in which case 0 is sent to
     * the server.
     */
    int order_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        activity = this;
        ctx = this;
        // One Glide request manager, tied to this activity's lifecycle, serves every image load on
        // this screen.
        mGlideRequestManager = Glide.with(ctx);

        init();
    }

    public void init() {
        // top
        iv = findViewById(R.id.iv);
        top_back = findViewById(R.id.top_back);
        top_back.setOnClickListener(this);

        // textview
        change = findViewById(R.id.change);
        delete = findViewById(R.id.delete);

        change.setOnClickListener(this);
        delete.setOnClickListener(this);

        // image
        if(getIntent() != null && getIntent().getExtras() != null) {
            // The image is loaded before type is read from the extras below, so type is still
            // empty at this point.
            if (getIntent().hasExtra("path")) {
                // A String URL, or an int drawable id when there is no photo yet. Glide loads both.
                Object path = getIntent().getExtras().get("path");

                if(type.equals("bill")) {
                    mGlideRequestManager.load(path).thumbnail(0.1f).into(iv);
                } else {
                    mGlideRequestManager.load(path).thumbnail(0.1f).into(iv);
                }
            }

            // type
            if(getIntent().hasExtra("type")) {
                type = getIntent().getExtras().getString("type", "");
            }

            // Bill mode relabels the change button as an upload button and sets delete to GONE, so
            // it takes no space in the layout.
            if(type.equals("bill")) {
                // order_id
                if(getIntent().hasExtra("order_id")) {
                    order_id = getIntent().getExtras().getInt("order_id");
                }

                // change
                change.setText("Upload Image");

                // delete
                delete.setVisibility(View.GONE);
            }
        } else {
            // With no extras, type keeps its empty initial value, so the default profile image is
            // shown.
            if(type.equals("bill")) {
                mGlideRequestManager.load(image_path).thumbnail(0.1f).into(iv);
            } else {
                mGlideRequestManager.load(R.drawable.img_profile_default).thumbnail(0.1f).into(iv);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.top_back: {
                finish();
            } break;

            case R.id.change: {
                // Runtime permission prompts exist only from Android 6.0 (API 23); on older
                // versions permissions are granted at install time, so the gallery opens directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ted();
                }else {
                    getImage();
                }
            } break;

            case R.id.delete: {
                deletePhoto();
            } break;
        }
    }

    // Android Version 6.0 이상
    public void ted() {
        // The listener opens the gallery when access is granted and only shows a long toast when
        // it is denied; check() starts the request for both storage permissions with the denied
        // message set below.
        PermissionListener permission = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                getImage();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(ctx, "For access the photo gallery to update profile photo." +
                        "\\n\\nPlease set permissions in [Application Information] to use." + "", Toast.LENGTH_LONG).show();
            }
        };

        new TedPermission(this)
                .setPermissionListener(permission)
                .setDeniedMessage("For access the photo gallery to update profile photo." +
                        "\\n\\nYou will not be able to use the service if you do not set permissions due to the marshmallow security update." +
                        "\\nPlease set permissions in [Settings]> [Applications]> [Fenmero]> [Permissions]." + "")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Asks a gallery app to pick one image from shared storage; the choice comes back in
     * onActivityResult under the PICK_IMAGE request code.
     */
    public void getImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for any other request code are ignored, so nothing is saved
        // or uploaded.
        if(resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            try {
                // getBitmap decodes the picked image at full size into memory before any scaling.
                Bitmap image_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                // resize
                while(1000 < image_bitmap.getWidth() || 1000 < image_bitmap.getHeight()) {
                    // Each pass halves width and height together until neither is over 1000
                    // pixels, keeping the aspect ratio; 4000x3000 becomes 2000x1500, then
                    // 1000x750, and an image already within 1000x1000 is left as is.
                    image_bitmap = Bitmap.createScaledBitmap(image_bitmap, image_bitmap.getWidth() / 2, image_bitmap.getHeight() / 2, true);
                }

                // 경로 지정
                String path = "";
                // Receipts and profile photos are saved to separate folders under external
                // storage; mkdirs creates the folder with any missing parents.
                if(type.equals("bill")) {
                    path = Environment.getExternalStorageDirectory() + "/fenmero_receipt";
                } else {
                    path = Environment.getExternalStorageDirectory() + "/fenmero";
                }
                File file = new File(path);
                if (!file.isDirectory()) {
                    file.mkdirs();
                }

                // 이름 설정
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The timestamp has one-second resolution, so two picks within the same second get
                // the same name and the second file replaces the first.
                String mImageName = "fenmero_" + timeStampFormat.format(new Date()) + ".png";
                File temp = new File(path + "/" + mImageName);

                FileOutputStream out = new FileOutputStream(temp);
                temp.createNewFile();
                // The scaled bitmap is written to the file and shown at once from local storage,
                // before the server has answered.
                image_bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                // The view switches to the server copy in fileUpload once the upload succeeds.
                mGlideRequestManager.load(temp).into(iv);

                // 서버에 업로드
                fileUpload(temp);
            } catch (IOException e) {
                // A pick that cannot be read or a file that cannot be written only logs the stack
                // trace; no upload starts and no message is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a multipart form with the PNG as part "file", the stored user_id and, in bill mode,
     * order_id. Bill mode posts to images/upload_bill, other modes to
     * images/updateUserProfilePhoto. The task runs one second after the loading indicator starts,
     * and OkHttp sends the request on its own thread.
     */
    public void fileUpload(final File file) {
        startBaseLoading();

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // client
                OkHttpClient client = new OkHttpClient();

                // user_id
                SharedPreferences sp_login = getSharedPreferences("login", MODE_PRIVATE);
                // user_id is read inside the delayed task, so the value stored in "login" when the
                // task runs is the one sent.
                final String user_id = sp_login.getString("user_id", "");

                // multipart
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(),
                                RequestBody.create(MediaType.parse("image/png"), file))
                        .addFormDataPart("user_id", user_id);

                if(type.equals("bill")) {
                    // order_id is sent as its decimal text, because form parts carry strings.
                    multipartBuilder.addFormDataPart("order_id", order_id + "");
                }

                // The file part is read from disk when OkHttp writes the request, so the PNG must
                // still exist at that point.
                MultipartBody requestBody = multipartBuilder.build();

                //request
                String test_location = getResources().getString(R.string.test_location);
                // test_location is read once, before the call, and captured for use in onResponse.
                String url = getResources().getString(R.string.server);
                Request.Builder builder = new Request.Builder();

                if(type.equals("bill")) {
                    builder.url(url + "images/upload_bill");
                } else {
                    builder.url(url + "images/updateUserProfilePhoto");
                }
                Request request = builder.post(requestBody).build();

                //response
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String str_res = response.body().string();
                            if(test_location.equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            // A body that is not a JSON object, or that lacks "result" or "msg",
                            // throws JSONException and goes to the catch below.
                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            jobj.getString("msg");

                            // image_path is built before result is checked, so a response without
                            // "name" in bill mode, or "main_photo" in profile mode, throws
                            // JSONException even when result is not "true".
                            if(type.equals("bill")) {
                                image_path = img_server + "static/uploaded/bill_photo/" + jobj.getString("name");
                            } else {
                                image_path = img_server + "static/uploaded/profile_photo/" + jobj.getString("main_photo");
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    // Only the exact string "true" counts as success.
                                    if(result.equals("true")) {
                                        // 원본 삭제
                                        File fenmero = new File(Environment.getExternalStorageDirectory() + "/fenmero");
                                        if (fenmero.isDirectory()) {
                                            String[] children = fenmero.list();
                                            for (int i = 0; i < children.length; i++) {
                                                new File(fenmero, children[i]).delete();
                                            }

                                            fenmero.delete();
                                        }

                                        // Glide
                                        if(type.equals("bill")) {
                                            // The view switches from the local file to the server
                                            // copy at image_path.
                                            mGlideRequestManager.load(image_path).thumbnail(0.1f).into(iv);
                                        } else {
                                            mGlideRequestManager.load(image_path).thumbnail(0.1f).into(iv);
                                        }

                                        Toast.makeText(ctx, "Upload Success", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // On failure, bill mode still loads image_path built from
                                        // this response, while profile mode falls back to the
                                        // default image.
                                        if(type.equals("bill")) {
                                            mGlideRequestManager.load(image_path).thumbnail(0.1f).into(iv);
                                        } else {
                                            mGlideRequestManager.load(R.drawable.img_profile_default).into(iv);
                                        }

                                        Toast.makeText(ctx, "Upload Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopBaseLoading(PhotoActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(PhotoActivity.this, e);
                        }
                    }
                });
            }
        };
        // The upload task runs one second after the loading indicator starts.
        handler.postDelayed(r, 1000);
    }

    /**
     * Reads user_id on the UI thread, then 100 ms later posts it as a form to
     * images/delUserProfilePhoto. Only a result of "true" resets the view to the default image and
     * closes the screen; any other result keeps the screen open and shows a failure toast.
     */
    public void deletePhoto() {
        startBaseLoading();

        // user_id
        SharedPreferences sp_login = getSharedPreferences("login", MODE_PRIVATE);
        final String user_id = sp_login.getString("user_id", "");

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                RequestBody body = new FormBody.Builder()
                        .add("user_id", user_id)
                        .build();

                String url = getResources().getString(R.string.server);
                Request request = new Request.Builder()
                        .url(url + "images/delUserProfilePhoto")
                        .post(body)
                        .build();

                // url log
                if(getResources().getString(R.string.test_location).equals("true")) {
                    // The logged URL shows user_id as a query string for reading only; the request
                    // sends it in the POST form body.
                    Log.d("api_request", url + "images/delUserProfilePhoto?user_id=" + user_id);
                }

                //response
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopBaseLoading();
                                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final String str_res = response.body().string();
                            if(getResources().getString(R.string.test_location).equals("true")) {
                                Log.d("str_res", "" + str_res);
                            }

                            final JSONObject jobj = new JSONObject(str_res);
                            final String result = jobj.getString("result");
                            jobj.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopBaseLoading();

                                    if(result.equals("true")) {
                                        // finish() follows right after, so the user returns to the
                                        // previous screen once the success toast is shown.
                                        mGlideRequestManager.load(R.drawable.img_profile_default).into(iv);
                                        Toast.makeText(ctx, "Delete Success", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(ctx, "Delete Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // These catches run on the OkHttp thread; a body that is not JSON, or
                            // that lacks "result" or "msg", ends up here.
                            e.printStackTrace();
                            stopBaseLoading(PhotoActivity.this, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopBaseLoading(PhotoActivity.this, e);
                        }
                    }
                });
            }
        };
        handler.postDelayed(r, 100);
    }
}
