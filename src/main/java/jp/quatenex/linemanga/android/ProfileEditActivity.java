/*
 * Lets the user view and change their nickname and profile picture. Starting values come from the
 * launching intent and are then replaced by the member API's answer. Tapping the nickname switches
 * to an inline edit mode whose header confirm button validates and sends the new name. Tapping the
 * picture opens a menu: camera and gallery images pass through a crop screen, the LINE profile
 * image is downloaded, and each path ends in a multipart upload; removal is also offered. nickname
 * and profileIconUrl are shared by all these paths and handed back to the caller when back leaves
 * the screen.
 */
package jp.quatenex.linemanga.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.io.File;
import java.util.HashMap;

import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.api.ProfileApi;
import jp.quatenex.linemanga.android.api.SimpleResultResponse;
import jp.quatenex.linemanga.android.data.LineProfileResult;
import jp.quatenex.linemanga.android.data.MyInfo;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.crop.ImageCropActivity;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.ImageFileUtils;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ProfileEditActivity extends BaseFragmentActivity implements AlertDialogFragment.AlertDialogInterface {

    /**
     * This order fixes the dialog's row order, because onDialogButtonClick maps the clicked index
     * back through this array. The dialog drops the last entry when there is no icon URL, so
     * "remove current photo" must stay last.
     */
    private final int[] profileMenuItems = new int[]{
            R.string.use_line_profile, R.string.take_a_photo, R.string.take_from_album, R.string.remove_current_photo
    };
    private ProfileApi profileApi = LineManga.createAltApi(ProfileApi.class);
    private LineApi lineApi = LineManga.createApi(LineApi.class);
    MemberApi memberApi = LineManga.createApi(MemberApi.class);
    /**
     * Request code for the storage permission asked before opening the gallery;
     * onRequestPermissionsResult matches on it.
     */
    private final int permissionRequestCode = 100;

    /**
     * Codes that onActivityResult switches on to tell which started screen answered.
     */
    private static final int REQUEST_NICKNAME = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_GALLERY = 3;
    private static final int REQUEST_CROP_IMAGE = 4;

    /**
     * Values currently shown. The Icicle helper saves and restores them under the keys mNickname
     * and mProfileUrl, and onBackPressed returns them.
     */
    String nickname, profileIconUrl;
    /**
     * editMode picks between label and input. nicknameUpdating is true while a name update request
     * is pending and blocks a second confirm.
     */
    boolean editMode, nicknameUpdating;

    @InjectView(R.id.name) TextView mNameView;
    @InjectView(R.id.name_count) TextView mNameCountView;
    @InjectView(R.id.name_input) EditText mNameInputView;
    @InjectView(R.id.profile_icon) ImageMaskedImageView mProfileIcon;
    @InjectView(R.id.profile_icon_progress) View mProfileIconProgress;
    @InjectView(R.id.progress) View mProgressView;
    @InjectView(R.id.guide_line) TextView mGuideLineView;
    @InjectView(R.id.profile_icon_edit) ImageView mProfileIconEdit;
    @InjectView(R.id.header_center_text_title) TextView mHeaderTitleView;
    @InjectView(R.id.header_extra_left_text) TextView mHeaderLeftBtn;
    @InjectView(R.id.header_right_text) TextView mHeaderRightBtn;

    /**
     * The extra keys here match those onCreate reads and onBackPressed returns.
     */
    public static Intent createIntent(Context context, String nickname, String profileIconUrl) {
        Intent intent = new Intent(context, ProfileEditActivity.class);
        intent.putExtra("NICKNAME", nickname);
        intent.putExtra("PROFILE_ICON", profileIconUrl);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit);

        // Views must be injected before anything below touches them.
        ButterKnife.inject(this);

        // Extras are read only on first creation; on recreation the two fields are left as they
        // already are.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            nickname = intent.getStringExtra("NICKNAME");
            profileIconUrl = intent.getStringExtra("PROFILE_ICON");
        }

        mHeaderTitleView.setVisibility(View.VISIBLE);
        mHeaderTitleView.setText(R.string.edit_profile);

        mHeaderLeftBtn.setText(R.string.cancel);
        mHeaderLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        mHeaderRightBtn.setText(R.string.confirm);
        mHeaderRightBtn.setTextColor(Color.RED);
        mHeaderRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while an update is pending, so repeated confirms send at most one
                // request at a time.
                if (nicknameUpdating) return;

                final String newNickname = mNameInputView.getText().toString();
                // Blank input is rejected, and so is anything of two characters or fewer. For
                // example, "ab" (length 2) fails and "abc" (length 3) passes; the message is given
                // the minimum, 3.
                if (Utils.isBlank(newNickname)) {
                    LineManga.getToastUtility().showToast(R.string.error_input_correct_string);
                    return;
                } else if (newNickname.length() <= 2) {
                    LineManga.getToastUtility().showToastText(getString(R.string.error_length_greater_than, 3), Toast.LENGTH_SHORT);
                    return;
                }

                nicknameUpdating = true;
                showProgress();
                // On failure the screen stays in edit mode with the typed text. Only on success is
                // the new name adopted and edit mode left, which redraws the label.
                memberApi.updateNickName(newNickname).enqueue(new DefaultErrorApiCallback<ApiResponse>() {
                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        nicknameUpdating = false;
                        hideProgress();
                    }

                    @Override
                    public void success(ApiResponse response) {
                        super.success(response);
                        nicknameUpdating = false;
                        hideProgress();
                        nickname = newNickname;
                        setEditMode(false);
                    }
                });
            }
        });

        // Starts in view mode, which hides the header buttons and fills the label and counter.
        setEditMode(false);
        updateProfileIcon();

        // The guideline is prompt text followed by link text. The grey span covers [0, prompt
        // length) and the clickable and link-colour spans cover the rest. For example, a
        // 10-character prompt and 4-character link give ranges 0–10 and 10–14.
        String title = getString(R.string.edit_profile_guideline_prompt);
        String link = getString(R.string.edit_profile_guideline_link);
        SpannableString text = new SpannableString(title + link);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#cecece")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The link does nothing while the name is being edited.
                if (!editMode) {
                    LanUtils.showCommentGuide(ProfileEditActivity.this);
                }
            }
        }, title.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#b0b0b0")), title.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mGuideLineView.setText(text);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. The transparent highlight
        // stops the tapped link from being tinted.
        mGuideLineView.setMovementMethod(LinkMovementMethod.getInstance());
        mGuideLineView.setHighlightColor(Color.TRANSPARENT);

        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the counter in step with every change, including the setText done by
                // setEditMode.
                updateNameCount();
            }
        });

        showProgress();
        // On success the server's values replace the launch values. On failure the screen keeps
        // showing the ones it already had.
        memberApi.getMyInfo().enqueue(new DefaultErrorApiCallback<SimpleResultResponse<MyInfo>>() {
            @Override
            public void success(SimpleResultResponse<MyInfo> response) {
                super.success(response);
                hideProgress();
                MyInfo result = response.getResult();

                nickname = result.getNickname();
                profileIconUrl = result.getThumbnail();

                showNickname(nickname);
                updateProfileIcon();
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                hideProgress();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreenWithParams("edit_profile", new HashMap<String,String>());
    }

    /**
     * A null or empty URL shows the placeholder drawable. Otherwise Picasso loads the URL, and the
     * callback is given the icon progress view.
     */
    final void updateProfileIcon() {
        if (!TextUtils.isEmpty(profileIconUrl)) {
            LineManga.getPicasso()
                    .load(profileIconUrl).into(mProfileIcon, new PicassoLoadingViewHoldCallback(mProfileIconProgress));
        } else {
            mProfileIcon.setImageResource(R.drawable.mymenu_profile_none);
        }
    }

    private void showNickname(String name) {
        // An empty name shows placeholder text in grey. updateNameCount counts this case as 0.
        if (TextUtils.isEmpty(name)) {
            mNameView.setText(R.string.no_setting_for_nickname);
            mNameView.setTextColor(getResources().getColor(R.color.pinkish_grey_four));
        } else {
            mNameView.setText(name);
            mNameView.setTextColor(getResources().getColor(R.color.black_pure));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result is ignored, but a cancelled or failed crop also removes the temporary
        // image file.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CROP_IMAGE) {
                deleteTempFile();
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_NICKNAME:
                nickname = data.getStringExtra("NICKNAME");
                showNickname(nickname);
                break;
            // The camera wrote straight into the profile image file passed as EXTRA_OUTPUT. A null
            // Uri makes cropImageFromUri fall back to that file.
            case REQUEST_CAMERA:
                cropImageFromUri(null);
                break;
            case REQUEST_GALLERY:
                // A gallery pick returns its content Uri in the data intent, which
                // cropImageFromUri turns into a file.
                if (data != null) cropImageFromUri(data.getData());
                break;
            case REQUEST_CROP_IMAGE:
                // The crop screen returns a file Uri of the cropped image, and its path is
                // uploaded.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    uploadProfileIcon(new File(uri.getPath()));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen destroyed only to be created again (rotation, or the system reclaiming it
        // behind the camera or the crop) keeps the file that their result hands back.
        if (isFinishing()) {
            deleteTempFile();
        }
    }

    /**
     * editMode is set first because updateNameCount and the TextWatcher read it. Entering edit
     * mode shows the input filled with the nickname and hides the label. Leaving it closes the
     * keyboard, hides the input (INVISIBLE keeps its layout space) and redraws the label.
     */
    final void setEditMode(boolean isEdit) {
        editMode = isEdit;
        updateNameCount();

        if (editMode) {
            mNameInputView.setVisibility(View.VISIBLE);
            mNameInputView.setText(nickname);
            mNameView.setVisibility(View.GONE);
            mHeaderRightBtn.setVisibility(View.VISIBLE);
            mHeaderLeftBtn.setVisibility(View.VISIBLE);
            mProfileIconEdit.setImageResource(R.drawable.profile_icon_edit_disable);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mNameInputView.getWindowToken(), 0);
            }
            mNameInputView.setVisibility(View.INVISIBLE);
            mNameView.setVisibility(View.VISIBLE);
            showNickname(nickname);
            mHeaderRightBtn.setVisibility(View.GONE);
            mHeaderLeftBtn.setVisibility(View.GONE);
            mProfileIconEdit.setImageResource(R.drawable.profile_icon_edit);
        }
    }

    /**
     * In edit mode, counts the characters typed; for example, input "abcd" gives 4. Otherwise it
     * counts the label text, but only when a nickname is set, so the placeholder text gives 0.
     */
    private void updateNameCount() {
        int textLength = 0;
        if (editMode) {
            if (mNameInputView.getText() != null) {
                textLength = mNameInputView.getText().length();
            }
        } else if (!TextUtils.isEmpty(nickname) && mNameView.getText() != null) {
            textLength = mNameView.getText().length();
        }

        mNameCountView.setText(getString(R.string.nick_name_count, textLength));
    }

    /**
     * Static and tied to the application instance, so it needs no live activity. The file is
     * removed right away.
     */
    static void deleteTempFile() {
        // Resolves the profile image file through the application object, using the same helper
        // the camera, download and crop paths call with the activity.
        File tempFile = FileUtils.getProfileImageFile(LineManga.getInstance());
        tempFile.delete();
    }

    private void cropImageFromUri(Uri uri) {
        showProgress();
        // A null Uri means a camera result, already stored in the profile image file. Otherwise
        // the picked Uri is resolved to a file, which may come back null and end in the default
        // error.
        File file = uri == null ? FileUtils.getProfileImageFile(this) : ImageFileUtils.getFileFromUri(this, uri);
        hideProgress();
        if (file == null) {
            Utils.showDefaultError(this);
            return;
        }
        uri = Uri.fromFile(file);
        // The crop screen gets a file Uri and answers with REQUEST_CROP_IMAGE.
        Intent intent = new Intent(this, ImageCropActivity.class).setData(uri);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @OnClick(R.id.nickname)
    void openNickNameActivity() {
        // Edit mode is entered first, so the input is visible and filled before focus is
        // requested.
        setEditMode(true);
        mNameInputView.requestFocus();
        // Simulate a tap on the input so that the soft keyboard opens
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNameInputView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                mNameInputView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 300);
    }

    @OnClick(R.id.profile_icon)
    void showSelectProfileImageDialog() {
        // The picture menu is blocked while the name is being edited.
        if (editMode) {
            return;
        }
        int itemsCount = profileMenuItems.length;
        // With no icon there is nothing to remove, so the count drops from 4 to 3. The loop then
        // copies only the first three labels, leaving out the last entry.
        if (TextUtils.isEmpty(profileIconUrl)) {
            itemsCount--;
        }

        String[] items = new String[itemsCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(profileMenuItems[i]);
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.arguments.putInt("itemsType", 1);
        builder.arguments.putCharSequenceArray("items", items);
        // The chosen row comes back through onDialogButtonClick, which this activity implements.
        builder.build().show(getSupportFragmentManager(), null);
    }

    /**
     * A null file is ignored. Otherwise the file is prepared and sent as multipart form field
     * "media" with type image/jpeg. On success the returned thumbnail URL becomes the icon; on
     * failure an upload error toast is shown.
     */
    private void uploadProfileIcon(File file) {
        if (file == null) {
            return;
        }

        showProgress();
        ImageFileUtils.prepareUploadFile(file);
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("media", file.getName(), reqFile);
        profileApi.uploadProfileIcon(body).enqueue(new ApiCallback<ProfileApi.UploadProfileResponse>() {
            @Override
            public void success(ProfileApi.UploadProfileResponse response) {
                super.success(response);
                hideProgress();
                ProfileApi.UploadProfileResponse.Result result = response.getResult();
                profileIconUrl = result.getThumbnail();
                updateProfileIcon();
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                hideProgress();
                Toast.makeText(ProfileEditActivity.this, getString(R.string.error_upload_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // In edit mode, back only leaves edit mode and drops the typed text. Otherwise it returns
        // the current name and icon URL as RESULT_OK, under the same keys as createIntent, and
        // finishes.
        if (editMode) {
            setEditMode(false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("NICKNAME", nickname);
            intent.putExtra("PROFILE_ICON", profileIconUrl);
            setResult(RESULT_OK, intent);
            ProfileEditActivity.this.finish();
        }
    }

    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
        dialog.dismiss();

        // Stops the array lookup below for indexes at or past the end of the menu.
        if (which >= profileMenuItems.length) {
            return;
        }

        // Dispatches on the chosen row's string resource rather than its index, so removing the
        // last row shifts no other action.
        switch (profileMenuItems[which]) {
            case R.string.take_a_photo:
                try {
                    // From API 21 the camera gets a FileProvider content Uri with read permission
                    // granted. Older versions are handed a plain file Uri for the same file.
                    if (Build.VERSION.SDK_INT >= 21) {
                        Intent takePictureIntent = new Intent();
                        takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = FileUtils.getProfileImageFile(this);
                        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".jp.quatenex.linemanga.android.provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    } else {
                        Intent takePictureIntent = new Intent();
                        takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtils.getProfileImageFile(this)));
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.camera_not_found), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.string.take_from_album:
                // Without storage read permission, the permission is requested first, and
                // onRequestPermissionsResult opens the picker only if it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                } else {
                    openImagePicker();
                }
                break;
            case R.string.remove_current_photo:
                showProgress();
                profileApi.removeProfileIcon().enqueue(new DefaultErrorApiCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse response) {
                        super.success(response);
                        hideProgress();
                        // On success the URL is cleared, the local image file deleted and the
                        // placeholder shown. On failure nothing changes on screen.
                        profileIconUrl = null;
                        deleteTempFile();
                        updateProfileIcon();
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        hideProgress();
                    }
                });
                break;
            case R.string.use_line_profile:
                showProgress();
                lineApi.getLineProfile().enqueue(new DefaultErrorApiCallback<LineProfileResult>() {
                    @Override
                    public void success(LineProfileResult response) {
                        super.success(response);
                        // A missing response or an empty image URL ends here with a toast.
                        if (response == null || TextUtils.isEmpty(response.getProfileImageUrl())) {
                            hideProgress();
                            Toast.makeText(ProfileEditActivity.this, getString(R.string.line_profile_image_not_found), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The LINE image is downloaded into the profile image file and uploaded as
                        // it is, without going through the crop screen.
                        FileDownloader fd = new FileDownloader(ProfileEditActivity.this, response.getProfileImageUrl(), FileUtils.getProfileImageFile(ProfileEditActivity.this),
                                new FileDownloader.DownloadListener() {
                                    @Override
                                    public void onDownloadSuccess(FileDownloader manager) {
                                        final File file = manager.targetFile;
                                        // The upload starts through runOnUiThread, so it begins on
                                        // the UI thread whichever thread reports success.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgress();
                                                if (file != null) uploadProfileIcon(file);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDownloadFailure(FileDownloader manager, Exception e) {
                                        // Failure, error and cancel only hide the progress view,
                                        // with no message.
                                        hideProgress();
                                    }

                                    @Override
                                    public void onDownloadException(FileDownloader manager, Exception e) {
                                        hideProgress();
                                    }

                                    @Override
                                    public void onDownloadProgress(FileDownloader manager, long downloadedSize, long entireSize) {

                                    }

                                    @Override
                                    public void onDownloadStart(FileDownloader manager) {

                                    }
                                    @Override
                                    public void onDownloadCancel(FileDownloader manager) {
                                        hideProgress();
                                    }
                                });
                        fd.startInBackground(-1, -1, 5);
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        hideProgress();
                    }
                });
                break;
        }
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Goes through runOnUiThread so network and download callbacks can call it from any thread; on
     * the UI thread it runs at once. The null check covers calls made before views are injected.
     */
    final void showProgress() {
        if (mProgressView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(View.VISIBLE);
            }
        });
    }

    final void hideProgress() {
        if (mProgressView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // An empty result array, as when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    Toast.makeText(this, getString(R.string.photo_library_not_found), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Accepts any image type; the result comes back as REQUEST_GALLERY. A missing picker app gets
     * the same toast as a refused permission.
     */
    private void openImagePicker() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.photo_library_not_found), Toast.LENGTH_SHORT).show();
        }
    }
}
