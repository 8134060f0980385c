/*
 * Shows the print cart, a list held in MainMenuActivity, in reverse order, lets the user add
 * photos or video frames, remove selected entries in an edit mode, and start printing.
 * DoneClickListener checks Wi-Fi, shows a loading dialog, keeps the screen on and calls
 * printRush.requestVerifyMode. Results come back through the ConfirmListener callbacks:
 * onConfirmRequired opens a password dialog, onConfirmError reports a failure, and onConfirmReady
 * hands the cart over and opens SendPrintRushActivity. On Android P and later, a location/GPS
 * prompt button and the Wi-Fi name label are refreshed by a one-second handler task and a Wi-Fi
 * broadcast receiver, both started in onResume and stopped in onPause. Every
 * DebouncedClickListener subclass shares the single clickEnabled flag, so a click on one such
 * button blocks all of them for 500 ms.
 */
package jp.co.seldevex.printrush.print;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.upload.AddressHelper;
import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.CartAdapter;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.gallery.SelectPhotoActivity;
import jp.co.seldevex.printrush.gallery.SelectPhotoAlbumActivity;
import jp.co.seldevex.printrush.gallery.SelectVideoAlbumActivity;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;

/**
 * プリント印刷画面のアクティビティです.
 * 選択した画像リストの一覧が表示されます。
 */
public class PrintPhotoActivity extends Activity implements PrintRush.ConfirmListener {

    /**
     * Replaced by a new adapter on every reloadCart, enterEditMode and exitEditMode call, so a
     * reference kept across those calls points at a list no longer shown.
     */
    CartAdapter cartAdapter;

    private ListView cartList;
    private LinearLayout cartMenuLayout;
    private LinearLayout selectPhotoLayout;
    private LinearLayout cutVideoLayout;
    Button selectAllButton;
    private Button editButton;
    /**
     * Serves as the send button in normal mode and the delete button in edit mode;
     * DoneClickListener picks the action from editMode.
     */
    Button selectDoneButton;
    private LinearLayout wifiNameLayout;
    private Button gpsButton;
    private TextView wifiNameText;
    PrintRush printRush;
    private Dialog loadingDialog;
    /**
     * Set in initViews from AppUtils.computeScale and multiplied into the pixel sizes of the home,
     * select-all and done buttons.
     */
    private float displayScale = 1.0f;
    /**
     * Static, and used only to carry the cart through instance state: onSaveInstanceState points
     * it at the cart and writes it to the bundle, and onCreate reads it back.
     */
    private static ArrayList<ImageInfo> photoList = new ArrayList<>();
    /**
     * 編集モードで押されているかどうかのフラグ
     */
    boolean editMode = false;
    /**
     * Hidden in edit mode and shown again by exitEditMode.
     */
    private ImageView homeButton;
    /**
     * 編集モード時の画像チェック状態(選択, 選択解除)
     */
    private boolean[] checkedState;

    /**
     * 1秒ごとに繰り返す更新処理
     */
    private Runnable refreshTask;
    /**
     * Handler
     */
    private Handler handler = new Handler();
    /**
     * WiFi状態の変更を受け取るレシーバー
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the cached gpsEnabled and locationPermission flags, so the label follows the
            // last refresh rather than a fresh permission check.
            updateWifiName();
        }
    };

    /**
     * ボタン連打を禁止するためのフラグ.
     */
    private boolean clickEnabled = true;

    /**
     * Cached results of hasLocationPermission and isGpsEnabled, refreshed by updateGpsButton,
     * refreshGpsButton, updatePermissionState and onRequestPermissionsResult.
     */
    private boolean locationPermission;
    private boolean gpsEnabled;
    /**
     * Set to true after a denial for which shouldShowRequestPermissionRationale returns false;
     * after that, a further denial and onResume both send the user to a settings screen instead of
     * the system prompt.
     */
    private boolean permissionDeniedPermanently = false;

    /**
     * クリックイベントのリスナーのベースクラス
     */
    public abstract class DebouncedClickListener implements View.OnClickListener {
        /**
         * Created without a looper argument, so it posts to the thread that builds the listener,
         * normally the UI thread; its message re-enables clicks for every listener because
         * clickEnabled belongs to the activity.
         */
        private Handler debounceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                clickEnabled = true;
            }
        };

        /**
         * Subclasses put the button action here; it runs only when no other debounced click
         * happened in the last 500 ms.
         */
        public abstract void onDebouncedClick(View v);

        @Override
        public final void onClick(View v) {
            // ボタン連打対策.
            if (clickEnabled) {
                // Cleared before the action runs, so a second tap during the action is ignored
                // too. Example: a tap at 0 ms runs the action, a tap at 200 ms is dropped, and the
                // queued message re-enables clicks at 500 ms.
                clickEnabled = false;
                onDebouncedClick(v);

                // 一定時間イベント発生を遅らせる.
                debounceHandler.sendEmptyMessageDelayed(0, 500); //500ms秒後にclickEnabledをtrueに
            }
        }
    }

    /**
     * 印刷対象選択画面へ遷移させるボタンを押すイベント.
     */
    class SelectPhotoClickListener extends DebouncedClickListener {
        SelectPhotoClickListener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            // The cart is rebuilt by reloadCart in onResume when the user returns from the album
            // screen.
            Intent intent = new Intent(PrintPhotoActivity.this, SelectPhotoAlbumActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 動画選択画面へ遷移させるボタンを押すイベント.
     */
    class SelectVideoClickListener extends DebouncedClickListener {
        SelectVideoClickListener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(PrintPhotoActivity.this, SelectVideoAlbumActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 一旦編集モードをキャンセルする
     */
    final void exitEditMode() {
        // Editing ends without keeping any selection, and the list and buttons return to the send
        // layout.
        this.editMode = false;
        // a selection cached in edit mode is not restored outside it
        this.checkedState = null;

        // The cart is copied before reversing, so the stored order is unchanged; the last cart
        // entry appears at the top of the list.
        ArrayList<ImageInfo> newList = new ArrayList<>(MainMenuActivity.getPrintCart());
        Collections.reverse(newList);
        // The third argument mirrors editMode, as in reloadCart, so the new adapter is built for
        // normal mode.
        this.cartAdapter = new CartAdapter(this, newList, false);


        cartList.setAdapter(cartAdapter);
        cartMenuLayout.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.GONE);
        wifiNameLayout.setVisibility(View.VISIBLE);

        editButton.setText(getResources().getString(R.string.button_edit));
        selectAllButton.setText(R.string.select_all);

        homeButton.setVisibility(View.VISIBLE);
        selectDoneButton.setTextColor(getResources().getColor(R.color.white));
        selectDoneButton.setText(getResources().getString(R.string.button_transmission));
        // Undoes the pink text and white background that enterEditMode gave the button.
        selectDoneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rule));
        selectDoneButton.setVisibility(View.VISIBLE);

        // On P and later the GPS button is first made visible; updateGpsButton then hides it when
        // permission is granted and GPS is on, since editMode is already false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            gpsButton.setVisibility(View.VISIBLE);
            updateGpsButton();

            if (!gpsEnabled || !locationPermission) {
                gpsButton.setVisibility(View.VISIBLE);
            }
        }


        // An empty cart hides the edit button and disables sending; reloadCart applies the same
        // rule.
        if (MainMenuActivity.getPrintCart().size() < 1) {
            editButton.setVisibility(View.GONE);
            selectDoneButton.setEnabled(false);
        } else {
            editButton.setVisibility(View.VISIBLE);
            selectDoneButton.setEnabled(true);
        }
    }

    /**
     * 編集モードのボタンを押すイベント
     */
    class EditClickListener extends DebouncedClickListener {
        EditClickListener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            // A single button toggles the mode; enterEditMode relabels it as cancel and
            // exitEditMode restores the edit label.
            if (!editMode) {
                enterEditMode();
            } else {
                // キャンセルボタンが押されたときの処理
                exitEditMode();
            }
        }
    }

    /**
     * 画像全選択または全非選択のボタンを押すイベント.
     */
    class SelectAllClickListener extends DebouncedClickListener {
        SelectAllClickListener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            // Debug log of the current selection count.
            Logger.logDebug("jdoe", "num selected: " + cartAdapter.getSelectedCount());
            // 全選択されている場合は全削除、他は全選択
            if (cartAdapter.getSelectedCount() == MainMenuActivity.getPrintCart().size()) {
                // 全選択された状態で「すべて非選択」が押されたときの処理
                Logger.logDebug("jdoe", "clear all");
                cartAdapter.clearSelection();

                // ボタンの表示を戻す
                selectAllButton.setText(getResources().getString(R.string.select_all));
                // With nothing selected there is nothing to delete, so the delete button is
                // hidden.
                selectDoneButton.setVisibility(View.GONE);
            } else {
                // 「すべて選択」が押されたときの処理
                Logger.logDebug("jdoe", "select all");
                cartAdapter.selectAll();

                // ボタンの表示を変更する
                selectAllButton.setText(getResources().getString(R.string.unselect_all));
                selectDoneButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 削除確認ダイアログのOKボタン
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        DeleteConfirmListener() {

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            ArrayList<ImageInfo> newImageInfoList = new ArrayList<ImageInfo>();

            // The flags are indexed against the cart itself, so flag i refers to cart entry i, not
            // to display row i of the reversed list; the loop expects no more flags than cart
            // entries.
            boolean checkedList[] = cartAdapter.reverseSelection();

            // 削除する画像(リスト)以外の画像を保存する.
            for (int i = 0; i < checkedList.length; i++) {
                if (!checkedList[i]) {
                    // Unselected entries are copied in cart order, so the order of the remaining
                    // entries is kept.
                    newImageInfoList.add(MainMenuActivity.getPrintCart().get(i));
                }
            }

            //　ダイアログを閉じる
            dialog.dismiss();

            // 選択された画像を削除する
            MainMenuActivity.setPrintCart(newImageInfoList);

            // 通常モードに戻す
            exitEditMode();
        }
    }


    /**
     * 印刷実行ボタンのイベント.
     */
    class DoneClickListener extends DebouncedClickListener {

        @Override
        public void onDebouncedClick(View v) {
            // In edit mode the button deletes: the confirmation dialog runs DeleteConfirmListener
            // on yes and only dismisses on no.
            if (editMode) {
                // 削除確認ダイアログを表示する
                AppUtils.showTwoButtonDialog(PrintPhotoActivity.this,
                        getResources().getString(R.string.msg_delete_image),
                        getResources().getString(R.string.button_yes_delete),
                        getResources().getString(R.string.button_no_delete),
                        new DeleteConfirmListener(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                // Wifiに接続していなければダイアログを表示する
                if (!AppUtils.isWifiConnected(PrintPhotoActivity.this)) {
                    // Without Wi-Fi the flow stops before the loading dialog and the
                    // keep-screen-on flag, so nothing needs undoing.
                    AppUtils.showCustomDialog(PrintPhotoActivity.this, null, null, null);
                    return;
                }


                // 印刷実行処理を実行する
                showLoadingDialog();

                // The screen stays on during confirmation. The flag is cleared in onConfirmReady,
                // on an error or when the password input is cancelled.
                runOnUiThread(new KeepScreenOnTask(this));

                // The outcome arrives through onConfirmRequired, onConfirmError or onConfirmReady,
                // because onResume registered this activity with setConfirmListener.
                printRush.requestVerifyMode();
            }
        }
    }

    /**
     * 戻るボタンを押すイベント
     */
    class BackPressClickListener extends DebouncedClickListener {

        @Override
        public void onDebouncedClick(View v) {
            // The home button behaves like the back key: in edit mode it only leaves edit mode,
            // otherwise it asks before returning to the main menu.
            onBackPressed();
        }
    }

    /**
     * カートの画像リストを再読み込みする.
     */
    private void reloadCart() {
        //# Reload the image list with latest data
        ArrayList<ImageInfo> newList = new ArrayList<>(MainMenuActivity.getPrintCart());
        // Reversed in the same way as the other rebuilds, so display positions stay consistent
        // with the selection flags.
        Collections.reverse(newList);
        // Keeps the current mode, so a resume during editing shows the list with selection
        // enabled.
        this.cartAdapter = new CartAdapter(this, newList, this.editMode);

        cartList.setAdapter(cartAdapter);
        if (checkedState != null) {
            // checkedState is non-null only after onPause cached it in edit mode and before
            // exitEditMode cleared it, so a normal-mode reload never applies a stale selection.
            cartAdapter.setSelection(checkedState);
            // enterEditMode hid the delete button; a restored selection shows it again
            if (cartAdapter.getSelectedCount() > 0) {
                selectDoneButton.setVisibility(View.VISIBLE);
            }
        }

        //# Reset state of some buttons
        if (MainMenuActivity.getPrintCart().size() < 1) {
            // An empty cart hides edit and disables the done button; otherwise both are available.
            editButton.setVisibility(View.GONE);
            selectDoneButton.setEnabled(false);
        } else {
            editButton.setVisibility(View.VISIBLE);
            selectDoneButton.setEnabled(true);
        }
    }


    /**
     * WiFi SSID 設定画面の表示イベント.
     */
    class WiFiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            // Opens the system Wi-Fi settings; on return the label is updated by the refresh task
            // and the Wi-Fi receiver that onResume starts again.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * 戻るボタンのイベント
     */
    @Override
    public void onBackPressed() {
        // In edit mode back only cancels editing; otherwise the user must confirm before the main
        // menu opens.
        if (editMode) {
            exitEditMode();
        } else {
            AppUtils.showYesNoDialog(PrintPhotoActivity.this, getResources().getString(R.string.msg_home_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(PrintPhotoActivity.this, MainMenuActivity.class);
                            // Starts the main menu with flags that clear the activity stack, then
                            // finishes this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onConfirmRequired() {
        // Reached from PrintRush when verification needs a password, and again from onConfirmError
        // after a wrong password; the loading dialog is hidden first so the input dialog can be
        // used.
        hideLoadingDialog();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog provides the container; this is what
        // the InflateParams suppression covers.
        View dialogView = inflater.inflate(R.layout.view_input_password, null);

        // Not cancelable, so only the two buttons can close it and each path handles the screen
        // flag and keyboard.
        dialogBuilder.setCancelable(false);

        final EditText passwordInput = dialogView.findViewById(R.id.input_password);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_dialog_send_pass), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling ends the print flow, so the keep-screen-on flag set by
                // DoneClickListener is cleared here, since onConfirmReady will not run.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_dialog_send_pass), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = passwordInput.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                // Submitting the text, empty or not, continues verification, which reports again
                // through onConfirmReady or onConfirmError.
                printRush.submitPassword(password);
            }
        });

        AlertDialog alert = dialogBuilder.create();
        // Forces the keyboard open together with the dialog so the password can be typed straight
        // away.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alert.show();
    }

    @Override
    public void onConfirmError(final int errorCode) {

        // errorCode is a string resource id, used both as the message text and to choose the
        // reaction.
        hideLoadingDialog();
        // A wrong password opens the input dialog again, so the screen stays on for it.
        if (errorCode != R.string.ErrorPassword) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // An unreachable device gets the same custom dialog as the no-Wi-Fi case; other errors
        // show their own message with an OK button.
        if (errorCode == R.string.PhotolusioDeviceNotReachable) {
            AppUtils.showCustomDialog(PrintPhotoActivity.this, null, null, null);
        } else {
            AppUtils.showDialogWithOk(PrintPhotoActivity.this,

                    getResources().getString(errorCode), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //パスワードエラーの場合はパスワード入力画面を表示する
                            if (errorCode == R.string.ErrorPassword) {
                                // A wrong password reopens the input dialog after OK, and the
                                // screen stays on because the flag was not cleared above.
                                onConfirmRequired();
                            }
                        }
                    });
        }
    }


    @Override
    public void onConfirmReady() {
        // 選択した画像を設定する
        printRush.setImages(MainMenuActivity.getPrintCart());
        // The cart is passed to printRush before the loading dialog closes and the send screen
        // opens.
        hideLoadingDialog();

        // runOnUiThread runs the block at once on the UI thread and otherwise posts it there, so
        // the window flag is always changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 画面の常時点灯を解除する
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        Intent intent = new Intent(PrintPhotoActivity.this, SendPrintRushActivity.class);
        startActivity(intent);
    }

    /**
     * プログレスダイアログを非表示にする.
     */
    public void hideLoadingDialog() {
        // Does nothing before the first showLoadingDialog call, because the dialog is only built
        // there.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }


    /**
     * プログレスダイアログを表示する.
     */
    public void showLoadingDialog() {
        // Built once and reused; not cancelable, so the back key cannot close it during
        // verification.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.Theme_ProgressDialog);
            loadingDialog.setContentView(R.layout.view_dialog_loading);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the cart is rebuilt from the saved list, and images from the launching
        // intent are added only on first creation, so a rotation does not add them twice.
        if (savedInstanceState != null) {
            photoList = savedInstanceState.getParcelableArrayList("printPhotoList");

            MainMenuActivity.clearPrintCart();
            MainMenuActivity.setPrintCart(this.photoList);

        } else {

            // Handle a picture that passed in from Intent
            addImagesFromIntent();
        }

        setContentView(R.layout.activity_print_photo);

        // Repeat update the GPS button.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Re-run this task in 1 second again
                handler.postDelayed(refreshTask, 1 * 1000);

                // Update the GPS button.
                updateGpsButton();
            }
        };
        handler.postDelayed(refreshTask, 1 * 1000);

        // Runs after setContentView because it looks up views from that layout.
        initViews();
    }

    /**
     * GPS設定状態が更新されたときの処理
     */
    private void updateGpsButton() {
        // Re-reads permission and GPS state into the cached fields, then shows or hides the
        // button.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Permission of location is updated.
            locationPermission = hasLocationPermission();

            // GPS state is updated.
            gpsEnabled = isGpsEnabled();
            // With permission and GPS both available outside edit mode the button is hidden and
            // the list padding is cleared after the next layout.
            if (locationPermission && gpsEnabled && !editMode) {
                gpsButton = findViewById(R.id.btn_gps);
                gpsButton.setVisibility(View.GONE);

                final ListView cartView = findViewById(R.id.list_cart);
                cartView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself, so each call clears the padding
                                // once; every call on this branch registers a new one-shot
                                // listener.
                                cartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                cartView.setPadding(0, 0, 0, 0);
                            }
                        });

            } else if ((locationPermission && gpsEnabled) || editMode) {
                // Only reached in edit mode, where enterEditMode has already hidden the button.
                doNothing();
            } else {

                // 位置情報サービスの使用許可および GPS が停止中のボタンの表示
                gpsButton = findViewById(R.id.btn_gps);
                gpsButton.setVisibility(View.VISIBLE);
                // GPS being off takes priority over missing permission: size 15 text opens
                // location settings; otherwise size 13 text asks for the permission.
                if (!gpsEnabled) {

                    // GPS が停止中のボタンの表示
                    gpsButton = findViewById(R.id.btn_gps);
                    gpsButton.setTextSize(15);
                    gpsButton.setText(getResources().getString(R.string.msg_gps_wording));
                    gpsButton.setOnClickListener(new GpsSettingsOpener());
                } else {

                    // 位置情報サービス使用許可プロンプトを表示する
                    gpsButton = findViewById(R.id.btn_gps);
                    gpsButton.setTextSize(13);
                    gpsButton.setText(getResources().getString(R.string.msg_location_wording));
                    gpsButton.setOnClickListener(new LocationPermissionClickListener());
                }

            }
        }
    }

    /**
     * 編集モードを表示する
     */
    final void enterEditMode() {
        // The list is rebuilt in selection mode with nothing selected; reloadCart may later
        // restore a cached selection on top of this adapter.
        this.editMode = true;


        //# Reload the image list with latest data
        ArrayList<ImageInfo> newList = new ArrayList<>(MainMenuActivity.getPrintCart());
        Collections.reverse(newList);
        this.cartAdapter = new CartAdapter(this, newList, true);

        cartList.setAdapter(cartAdapter);
        cartMenuLayout.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.VISIBLE);

        //WiFiの部分を消す
        wifiNameLayout.setVisibility(View.GONE);

        editButton.setText(getResources().getString(R.string.button_cancel));

        homeButton.setVisibility(View.GONE);

        // Selection section
        selectDoneButton.setEnabled(true);
        // Starts hidden and appears when a row is selected, when select all is used, or when
        // reloadCart restores a selection.
        selectDoneButton.setVisibility(View.GONE);
        selectDoneButton.setTextColor(getResources().getColor(R.color.title_pink));
        selectDoneButton.setText(getResources().getString(R.string.button_delete));
        // These colours and the delete label are reset by exitEditMode.
        selectDoneButton.setBackgroundColor(getResources().getColor(R.color.white));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            gpsButton.setVisibility(View.GONE);
        }
    }

    /**
     * 削除された画像があればメッセージを表示する
     */
    private void showDeletedMessage() {
        // The message appears on every onResume for which this count is above zero.
        if (MainMenuActivity.getDeletedImageCount() > 0) {
            AppUtils.showMessageDialog(this, getResources().getString(R.string.msg_picture_deleted));
        }
    }

    /**
     * 位置情報サービス使用許可および GPS の状態に応じてボタンを更新する
     */
    private void refreshGpsButton() {
        // Called every second by the task built in onResume; unlike updateGpsButton it changes
        // nothing in edit mode, and each call gives the button a new click listener.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationPermission = hasLocationPermission();
            gpsEnabled = isGpsEnabled();
            // Hidden only when permission and GPS are both available outside edit mode, with the
            // list padding cleared after layout.
            if (locationPermission && gpsEnabled && !editMode) {
                // 位置情報サービスの使用許可と GPS が有効な場合は非表示にする
                gpsButton = findViewById(R.id.btn_gps);
                gpsButton.setVisibility(View.GONE);

                final ListView cartView = findViewById(R.id.list_cart);
                cartView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                cartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                cartView.setPadding(0, 0, 0, 0);
                            }
                        });
            } else if (!(locationPermission && gpsEnabled) && !editMode) {

                // gps button 表示
                gpsButton = findViewById(R.id.btn_gps);
                gpsButton.setVisibility(View.VISIBLE);
                // As in updateGpsButton, GPS being off is handled before missing permission.
                if (!gpsEnabled) {

                    // GPS が停止中のボタンの表示
                    gpsButton.setTextSize(15);
                    gpsButton.setText(getResources().getString(R.string.msg_gps_wording));
                    gpsButton.setOnClickListener(new LocationSettingsOpener());
                } else {

                    // 位置情報サービス使用許可プロンプトを表示する
                    gpsButton.setTextSize(13);
                    gpsButton.setText(getResources().getString(R.string.msg_location_wording));
                    gpsButton.setOnClickListener(new LocationPermissionRequester());
                }
            }
        }
    }


    /**
     * Checks the GPS provider only, so a device with only network location enabled counts as GPS
     * off.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // 位置情報サービスが無効
            return false;
        }
        return true;
    }

    private boolean hasLocationPermission() {
        // Only fine location counts; a grant of coarse location alone reads as no permission.
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs after updateWifiName in the refresh task, so the label uses the values from the
     * previous tick.
     */
    private void updatePermissionState() {
        locationPermission = hasLocationPermission();
        gpsEnabled = isGpsEnabled();
    }

    private void doNothing() {
    }

    /**
     * GPS の設定を開く
     */
    class GpsSettingsOpener extends DebouncedClickListener {
        GpsSettingsOpener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 位置情報サービス使用許可の画面を表示する
     */
    class LocationPermissionClickListener extends DebouncedClickListener {
        LocationPermissionClickListener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            // Request code 123 is the one onRequestPermissionsResult handles.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }
    }

    /**
     * GPS が停止中の場合のクリックリスナー
     */
    class LocationSettingsOpener extends DebouncedClickListener {
        LocationSettingsOpener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 位置情報サービス使用許可のリクエストを表示する
     */
    class LocationPermissionRequester extends DebouncedClickListener {
        LocationPermissionRequester() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }
    }

    /**
     * Intentで渡された画像をカートに追加する
     */
    private void addImagesFromIntent() {
        // The launching intent may carry image URIs under "image_uri"; without them there is
        // nothing to add.
        String[] selected_images = getIntent().getStringArrayExtra("image_uri");
        if (selected_images == null) {
            return;
        }

        // 問題なければ選択した画像を追加する
        if (MainMenuActivity.getPrintCart().size() + selected_images.length > SelectPhotoActivity.MAX_SELECTION) {
            // All or nothing: when the total would exceed the limit, no image is added, a message
            // is shown and the extra stays on the intent. Example: with 3 in the cart and 4
            // passed, 7 is compared with the limit.
            AppUtils.showMessageDialog(PrintPhotoActivity.this, getResources().getQuantityString(R.plurals.msg_select_photo_max, SelectPhotoActivity.MAX_SELECTION, SelectPhotoActivity.MAX_SELECTION));
        } else {
            for (String selected_image : selected_images) {
                // The current time is read once per image, so later images can get a larger value.
                MainMenuActivity.addPrintImage(new ImageInfo(selected_image, System.currentTimeMillis(), 0));
            }

            // 画像URIのExtraを削除する
            getIntent().removeExtra("image_uri");
        }
    }


    /**
     * 画面を再構成する.
     */
    private void initViews() {

        // Must be computed before the sizes below, which all multiply by it.
        displayScale = AppUtils.computeScale(this);

        // ホームボタン.
        this.homeButton = findViewById(R.id.btn_home);
        // getDimension returns pixels, so the size is (d5 * 2 + 40) * scale; for example a d5 of
        // 10 px at scale 1.5 gives (20 + 40) * 1.5 = 90 px for width and height.
        this.homeButton.getLayoutParams().width = (int) ((getResources().getDimension(R.dimen.d5) * 2 + 40) * displayScale);
        this.homeButton.getLayoutParams().height = (int) ((getResources().getDimension(R.dimen.d5) * 2 + 40) * displayScale);
        this.homeButton.setOnClickListener(new BackPressClickListener());

        // プリント対象リスト.
        cartList = findViewById(R.id.list_cart);
        // Row taps have an effect only in edit mode, where they toggle the row's selection and
        // update the buttons.
        cartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!PrintPhotoActivity.this.editMode) {
                    // Edit mode has not been started!
                    return;
                }

                // position is in the reversed display list, not an index into the cart.
                PrintPhotoActivity.this.cartAdapter.toggleSelection(position);
                // Comparing with the cart size decides the label: all rows selected offers
                // unselect all, any other count offers select all.
                if (PrintPhotoActivity.this.cartAdapter.getSelectedCount() == MainMenuActivity.getPrintCart().size()) {
                    // Toggled select all, change button text
                    selectAllButton.setText(getResources().getString(R.string.unselect_all));
                } else {
                    // Toggled unselect all, change button text
                    selectAllButton.setText(getResources().getString(R.string.select_all));
                }

                // Only show Delete button if at least one item is selected
                if (PrintPhotoActivity.this.cartAdapter.getSelectedCount() > 0) {
                    selectDoneButton.setVisibility(View.VISIBLE);
                } else {
                    selectDoneButton.setVisibility(View.GONE);
                }
            }
        });

        cartMenuLayout = findViewById(R.id.layout_cart_menu);

        //画像選択レイアウト追加
        selectPhotoLayout = findViewById(R.id.cart_select_photo);
        this.selectPhotoLayout.setOnClickListener(new SelectPhotoClickListener());

        // 動画選択レイアウト追加.
        cutVideoLayout = findViewById(R.id.cart_cut_video);
        cutVideoLayout.setOnClickListener(new SelectVideoClickListener());

        // すべて選択/すべて非選択.
        selectAllButton = findViewById(R.id.btn_select_all);
        // 88 px scaled by displayScale; the done button below uses 100 px the same way.
        selectAllButton.getLayoutParams().height = (int) (88 * displayScale);
        selectAllButton.setOnClickListener(new SelectAllClickListener());

        // 編集, 完成.
        editButton = findViewById(R.id.btn_cart_edit);
        editButton.setOnClickListener(new EditClickListener());
        selectDoneButton = findViewById(R.id.btn_select_done);
        selectDoneButton.getLayoutParams().height = (int) (100 * displayScale);
        selectDoneButton.setOnClickListener(new DoneClickListener());


        // WiFi名.
        wifiNameLayout = findViewById(R.id.layout_wifi_name);
        wifiNameLayout.setOnClickListener(new PrintPhotoActivity.WiFiClickListener());

        wifiNameText = findViewById(R.id.tv_wifi_name);
        gpsButton = findViewById(R.id.btn_gps);
        // Starts with the underlined not-set text until the first updateWifiName call replaces it.
        wifiNameText.setText(Html.fromHtml("<u>" + getResources().getString(R.string.wifi_unsetting) + "</u>"));
    }

    /**
     * Update Wifi SSID on the screen.
     */
    private void updateWifiName() {
        // A null result is treated as no Wi-Fi connection and shows the not-set text.
        String ssidStr = AddressHelper.getAddress(this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ssidStr != null) {
                if (gpsEnabled && locationPermission) {
                    // With GPS and permission both available the real name is shown with its
                    // double quotes removed, so a value written as "MyNet" with quotes shows as
                    // MyNet.
                    ssidStr = ssidStr.replaceAll("\"", "");
                } else if (gpsEnabled && locationPermission) {
                    if (!gpsEnabled && !locationPermission) {
                        ssidStr = getResources().getString(R.string.wifi_unsetting);
                    }
                } else if (gpsEnabled) {
                    // Without both GPS and permission the name is replaced by the settings prompt
                    // text.
                    ssidStr = getResources().getString(R.string.wifi_setting);
                } else {

                    // GPS が停止中
                    ssidStr = getResources().getString(R.string.wifi_setting);
                }
            } else {

                // Device is not connected to Wifi, use default Wifi SSID
                ssidStr = getResources().getString(R.string.wifi_unsetting);
            }
            // The text is shown underlined through HTML, matching the initial label from
            // initViews.
            wifiNameText.setText(Html.fromHtml("<u>" + ssidStr + "</u>"));
        } else {
            if (ssidStr == null) {

                // Device is not connected to Wifi, use default Wifi SSID
                ssidStr = getResources().getString(R.string.wifi_unsetting);
            } else {
                // Below P no location check applies, and only the quotes are removed.
                ssidStr = ssidStr.replaceAll("\"", "");
            }
            wifiNameText.setText(Html.fromHtml("<u>" + ssidStr + "</u>"));
        }
    }

    @Override
    protected void onPause() {
        // The selection is cached before the adapter can be replaced, and reloadCart applies it
        // again after onResume.
        if (this.editMode) {
            // Cache the check state of the photos in edit mode
            this.checkedState = this.cartAdapter.reverseSelection();
        }

        // Pairs with registerReceiver in onResume; the two must stay balanced.
        unregisterReceiver(wifiReceiver);
        // onResume starts the refresh again
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission of location is updated.
        locationPermission = hasLocationPermission();

        // GPS state is updated.
        gpsEnabled = isGpsEnabled();
        // Only request code 123, used by every permission request in this activity, is handled.
        if (requestCode == 123) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                // Permission to use location information has been denied
                gpsButton = findViewById(R.id.btn_gps);

                gpsButton.setTextSize(13);
                gpsButton.setText(getResources().getString(R.string.msg_location_wording));
                // This check uses the flag from earlier calls, since it is updated only below.
                // Example: a first denial with do not ask again sets a retry listener and then the
                // flag; the next denial opens the app settings directly.
                if (!permissionDeniedPermanently) {
                    gpsButton.setOnClickListener(new RetryPermissionRequester());
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 124);
                }

                // A denial for which no rationale should be shown means the system will not prompt
                // again, so later requests go to app settings.
                if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    permissionDeniedPermanently = true;
                }
            } else if (gpsEnabled && locationPermission && !editMode) {

                // Location information service is enabled
                // 位置情報サービス使用許可と GPS の起動が可
                gpsButton = findViewById(R.id.btn_gps);
                // Permission granted and GPS on outside edit mode: the prompt is no longer needed.
                gpsButton.setVisibility(View.GONE);
            } else if (!gpsEnabled) {

                // 位置情報サービスの使用許可されたけど、 GPS が停止中のボタンの表示
                gpsButton = findViewById(R.id.btn_gps);
                // Permission granted but GPS off: the button switches to the GPS text and opens
                // location settings.
                gpsButton.setTextSize(15);
                gpsButton.setText(getResources().getString(R.string.msg_gps_wording));
                gpsButton.setOnClickListener(new PermissionDeniedGpsOpener());
            }
        }
    }

    /**
     * 権限リクエストのクリックイベントリスナー.
     */

    class RetryPermissionRequester extends DebouncedClickListener {
        RetryPermissionRequester() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }
    }

    /**
     * GPS 設定画面起動のクリックイベントリスナー.
     */

    class PermissionDeniedGpsOpener extends DebouncedClickListener {
        PermissionDeniedGpsOpener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GPS permission and run conditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // Uses the cached flags from the last refresh. Outside edit mode, a permanently denied
            // user gets a button leading to location or app settings; in edit mode the edit layout
            // is rebuilt.
            if (!editMode) {
                if (permissionDeniedPermanently) {
                    if (!gpsEnabled) {

                        // gpsの設定が停止している
                        gpsButton = findViewById(R.id.btn_gps);
                        gpsButton.setVisibility(View.VISIBLE);
                        gpsButton.setOnClickListener(new ResumeGpsSettingsOpener());

                    } else if (!locationPermission) {

                        // 位置情報の使用許可がない
                        gpsButton = findViewById(R.id.btn_gps);
                        gpsButton.setVisibility(View.VISIBLE);
                        gpsButton.setOnClickListener(new AppSettingsOpener());
                    }
                }
            } else {
                enterEditMode();
            }
        }

        // Reset so buttons respond at once after returning, even if a 500 ms window was still open
        // when this screen was left.
        clickEnabled = true;
        // printRushのインスタンス取得.
        printRush = PrintRush.getInstance(this);
        // Registers this activity as the callback target each time it resumes.
        printRush.setConfirmListener(this);
        showDeletedMessage();
        // Runs after a possible enterEditMode, so a cached selection is applied to the edit-mode
        // adapter.
        reloadCart();

        // Repeat update Wifi SSID and GPS button.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Re-run this task in 1 second again
                handler.postDelayed(refreshTask, 1 * 1000);
                // Per tick: the Wi-Fi label, then the cached flags, then the GPS button.
                updateWifiName();
                updatePermissionState();
                refreshGpsButton();
            }
        };
        // Started here and removed with all other handler callbacks in onPause.
        handler.postDelayed(refreshTask, 1 * 1000);


        // WiFi状態の変更を受け取るレシーバーを登録する.
        IntentFilter filter = new IntentFilter();
        // Wi-Fi state and network state changes update the label at once rather than waiting for
        // the next tick.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(wifiReceiver, filter);
    }

    /**
     * 設定画面起動のクリックイベントリスナー.
     */
    class ResumeGpsSettingsOpener extends DebouncedClickListener {
        ResumeGpsSettingsOpener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 設定画面起動のクリックイベントリスナー.
     */
    class AppSettingsOpener extends DebouncedClickListener {
        AppSettingsOpener() {
            super();
        }

        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            // Opens this app's details page in system settings, where the location permission can
            // be granted after the system prompt stops appearing.
            startActivityForResult(intent, 124);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The static field is pointed at the cart, and the bundle stores it under the key onCreate
        // reads; putParcelableArrayList requires ImageInfo to be Parcelable.
        photoList = MainMenuActivity.getPrintCart();
        savedInstanceState.putParcelableArrayList("printPhotoList", this.photoList);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * 画面を常時点灯にする処理
     */
    class KeepScreenOnTask implements Runnable {

        DoneClickListener doneListener;

        KeepScreenOnTask(DoneClickListener doneListener) {
            this.doneListener = doneListener;
        }

        /**
         * Only adds the keep-screen-on flag; DoneClickListener runs it through runOnUiThread
         * before requesting verification.
         */
        @Override
        public void run() {
            // 画面を常時点灯にする
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }
}
