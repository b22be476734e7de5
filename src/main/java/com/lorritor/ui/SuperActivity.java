/*
 * Shows the steps one at a time. onCreate shows AuthBuilder.first, and each screen or background
 * request reports back through optionBack, which moves on to the current component's next step.
 * The field component holds the step being shown; show replaces it, and optionBack and
 * showCardManual read it. Screens share state through this activity: byteMap holds their photos,
 * postOcrData passes a name and number to a later confirm step, and they share the loading overlay
 * and the toolbar helpers. A fragment lifecycle callback wires the agreement boxes of each screen
 * once its view is created.
 */
package com.lorritor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorritor.LivenessNetworkClient;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareFaceComponent;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.LivingLipMovementComponent;
import com.lorritor.component.OCRBankComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.component.OCRVehicleComponent;
import com.lorritor.component.VerifyCompareComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the chain AuthBuilder.start was given: shows each step's screen, or sends a step that has
 * none to the server, and hands every result to AuthBuilder's listener.
 */
public class SuperActivity extends Activity {

    public interface OnRightClickListener {
        void click();
    }

    /** Raised while a screen handles a change of its agreement check boxes. */
    public boolean processing;
    public boolean isInitAgree;
    private boolean showAgree = true;
    /** Photos of the steps, by name, such as "sdk_idcard_front_photo". */
    public Map<String, byte[]> byteMap = new HashMap<>();

    /**
     * The step currently shown or sent; null once the chain has run out.
     */
    private AuthComponent component;
    /**
     * A name and number posted by an earlier screen; they are used only when a confirm step was
     * given none of its own.
     */
    private String ocrName, ocrNumber;
    private View loading;
    private TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_super);
        loading = findViewById(R.id.udcredit_loading);
        loadingText = findViewById(R.id.udcredit_loading_text);
        // Passing false limits this to fragments added directly to this manager, not their child
        // fragments; the cast requires each such fragment to be a BaseFragment.
        getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                wireAgreement((BaseFragment) f, v);
            }
        }, false);
        show(AuthBuilder.first);
    }

    private void wireAgreement(final BaseFragment fragment, View view) {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes are ignored while processing is set, so a box the screen changes inside
                // agreeChange doesn't call it again; the flag stays up until something lowers it.
                if (!processing) {
                    processing = true;
                    fragment.agreeChange(isChecked);
                }
            }
        };
        // The top and bottom boxes share one listener; a layout without one of them, or with a
        // view under that id that isn't a CompoundButton, is skipped.
        for (int id : new int[]{R.id.udcredit_agree_check_box, R.id.udcredit_agree_check_box_top}) {
            View box = view.findViewById(id);
            if (box instanceof CompoundButton) {
                ((CompoundButton) box).setOnCheckedChangeListener(listener);
            }
        }
    }

    /**
     * Hands a step's result to the listener and goes on with the next step; a failure (-1) ends
     * the chain.
     */
    public void optionBack(int code, String json) {
        if (AuthBuilder.listener != null) {
            AuthBuilder.listener.onResult(code, json);
        }
        if (code == -1) {
            finish();
        } else if (component != null && !isFinishing()) {
            show(component.next());
        }
    }

    private void show(AuthComponent next) {
        // Steps whose usable() is false are skipped; in a chain A → B → C with B unusable, C is
        // shown after A.
        while (next != null && !next.usable()) {
            next = next.next();
        }
        component = next;
        if (next == null) {
            finish();
            return;
        }
        Fragment fragment = null;
        // Ops 0, 2, 4, 10, 11, 12 and 13 have a screen; any other op is sent to the server by
        // request, without one.
        switch (next.getAuthOp()) {
            case 0:
                fragment = OCRFragment.newInstance((OCRComponent) next);
                break;
            case 2:
                fragment = LivenessFragment.newInstance((LivingComponent) next);
                break;
            case 4:
                ConfirmComponent confirm = (ConfirmComponent) next;
                IDResponse idResponse = new IDResponse();
                // A name or number given to the confirm step wins over the one kept by
                // postOcrData; with neither, the field stays null.
                idResponse.id_name = confirm.getIdName() != null ? confirm.getIdName() : ocrName;
                idResponse.id_number = confirm.getIdNumber() != null ? confirm.getIdNumber() : ocrNumber;
                fragment = ConfirmFragment.newInstance(idResponse, confirm);
                break;
            case 10:
                fragment = OCRDriveFragment.newInstance((OCRDriveComponent) next);
                break;
            case 11:
                fragment = OCRVehicleFragment.newInstance((OCRVehicleComponent) next);
                break;
            case 12:
                fragment = OCRBankFragment.newInstance((OCRBankComponent) next);
                break;
            case 13:
                fragment = LivingLipMovementFragment.newInstance((LivingLipMovementComponent) next);
                break;
            default:
                request(next);
        }
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    /**
     * Puts a screen in place of the current one. The current one goes in a transaction of its own,
     * so it is destroyed before the new one is created: it releases the detector that every
     * screen keeps in the same static field.
     */
    public void showFragment(Fragment fragment) {
        Fragment current = getFragmentManager().findFragmentById(R.id.udcredit_container);
        if (current != null) {
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state, instead of throwing.
            getFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
        getFragmentManager().beginTransaction().add(R.id.udcredit_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Sends a step that has no screen (verify 1, compare 3 and 8, verify and compare 9).
     */
    @SuppressLint("StaticFieldLeak")
    private void request(final AuthComponent step) {
        final Map<String, Object> body = new HashMap<>();
        // Gson leaves out map entries with a null value by default, so a null notify URL or name
        // is simply absent from the request.
        body.put("notify_url", step.getNotifyUrl());
        if (step instanceof VerifyComponent) {
            body.put("id_name", ((VerifyComponent) step).getIdName());
            body.put("id_number", ((VerifyComponent) step).getIdNumber());
            body.put("verify_type", ((VerifyComponent) step).getVerifyType());
        } else if (step instanceof VerifyCompareComponent) {
            body.put("id_name", ((VerifyCompareComponent) step).getIdName());
            body.put("id_number", ((VerifyCompareComponent) step).getIdNumber());
            body.put("photo_a", ((VerifyCompareComponent) step).getCompareItem().getComparePhoto());
        } else if (step instanceof CompareComponent) {
            body.put("photo_a", ((CompareComponent) step).getCompareItemA().getComparePhoto());
            body.put("photo_b", ((CompareComponent) step).getCompareItemB().getComparePhoto());
        } else {
            body.put("photo_a", ((CompareFaceComponent) step).getCompareItemA().getComparePhoto());
            body.put("photo_b", ((CompareFaceComponent) step).getCompareItemB().getComparePhoto());
        }
        // The overlay stays up until onPostExecute, which runs on the main thread and hides it
        // before reporting.
        toggleLoading(true);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                // All fields go under one "body" key, as in {"body":{"notify_url":…,"photo_a":…}}.
                String json = new Gson().toJson(Collections.singletonMap("body", body));
                // Op 1 goes to verify, 9 to verifyCompare, and every other op, 3 and 8 among them,
                // goes to compare.
                switch (step.getAuthOp()) {
                    case 1:
                        return LivenessNetworkClient.INSTANCE.verify(SuperActivity.this, json);
                    case 9:
                        return LivenessNetworkClient.INSTANCE.verifyCompare(SuperActivity.this, json);
                    default:
                        return LivenessNetworkClient.INSTANCE.compare(SuperActivity.this, json);
                }
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                toggleLoading(false);
                // The result is reported under the step's own op, which is never -1, so optionBack
                // moves on whatever the server answered.
                optionBack(step.getAuthOp(), response.toJson());
            }
        }.execute();
    }

    /**
     * Keeps the confirmed name and number for a later confirm step that was given none.
     */
    public void postOcrData(String name, String idNumber) {
        // Overwrites any earlier pair; only a later confirm step with no name or number of its own
        // reads them.
        ocrName = name;
        ocrNumber = idNumber;
    }

    public void setProgress(String text) {
        loadingText.setText(text);
        toggleLoading(true);
    }

    public void hideProgress() {
        toggleLoading(false);
    }

    public void toggleLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void bitmap2Bytes(Bitmap bitmap, String key) {
        byteMap.put(key, Utils.bitmap2Bytes(bitmap));
    }

    public void setOnBack(View back) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole chain without reporting a result to the listener.
                finish();
            }
        });
    }

    public void cancelRightButton(TextView right) {
        right.setVisibility(View.GONE);
    }

    public void setRightButton(TextView right, String text, int iconRes, final OnRightClickListener listener) {
        // Empty or null text hides the button instead of showing a blank one.
        if (TextUtils.isEmpty(text)) {
            cancelRightButton(right);
            return;
        }
        right.setVisibility(View.VISIBLE);
        right.setText(text);
        right.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.click();
            }
        });
    }

    /**
     * The person chose to enter the card by hand: the step ends with what was recognised so far,
     * for the integrator to complete.
     */
    public void showCardManual(BaseResponse data) {
        // Reported under the current step's op, so the listener gets the partial fields and the
        // chain goes on to the next step.
        optionBack(component.getAuthOp(), data.toJson());
    }

    /**
     * Opens agreement page 1 or 2.
     */
    public void setUserAgreement(int which) {
        // For example, which = 2 loads udcredit_agreement_2.html from the app's raw resources; any
        // value other than 1 gets the second title.
        startActivity(WebActivity.getIntent(this, "file:///android_res/raw/udcredit_agreement_" + which + ".html",
                getString(which == 1 ? R.string.super_agreement_title_1 : R.string.super_agreement_title_2)));
    }

    public boolean isShowAgree() {
        return showAgree;
    }

    public void setShowAgree(boolean showAgree) {
        this.showAgree = showAgree;
    }
}
