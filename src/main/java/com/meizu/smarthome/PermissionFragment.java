/*
 * Shows the consent screen. The agree button stays disabled until the checkbox is ticked, and
 * tapping the checkbox container toggles it. Agreeing stores "permission_allowed" as true, which
 * isCtaAllowed reads back, and reports true to a MainActivity host. Disagreeing reports false and
 * stores nothing. startActivityIf turns two exact app-scheme links from the policy text into web
 * page views.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meizu.smarthome.util.SharedUtil;

@SuppressLint("LogNotTimber")
public class PermissionFragment extends Fragment {
    private static final String TAG = "SM_PermissionFragment";

    /**
     * False until the agree button has been tapped once; no code here ever sets it back to false.
     */
    public static boolean isCtaAllowed() {
        return SharedUtil.getBoolean("permission_allowed", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.activity_permission, container, false);

        final View agreeBtn = root.findViewById(R.id.agree_btn);
        final View disagreeBtn = root.findViewById(R.id.disagree_btn);
        final TextView privacyText = root.findViewById(R.id.privacy_text);
        final CheckBox checkBox = root.findViewById(R.id.check_box);
        final View checkBoxContainer = root.findViewById(R.id.check_box_container);
        // Flag 0 is the legacy HTML mode. LinkMovementMethod makes the links in the text
        // clickable.
        final Spanned text = Html.fromHtml(getString(R.string.privacy_policy_title), 0);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setLinkTextColor(ResourcesCompat.getColor(getResources(), R.color.color_themed, null));
        privacyText.setText(text);

        // Starts disabled; the checkbox listener below is the only thing that enables it.
        agreeBtn.setEnabled(false);

        agreeBtn.setOnClickListener(v -> {
            Log.i(TAG, "Click agreeBtn");
            // Stored before the result is reported, so the host already sees the flag when
            // onCtaResult runs.
            SharedUtil.setBoolean("permission_allowed", true);
            sentResult(true);
        });

        disagreeBtn.setOnClickListener(v -> {
            Log.i(TAG, "Click disagreeBtn");
            sentResult(false);
        });

        checkBox.setOnCheckedChangeListener((btn, isChecked) -> agreeBtn.setEnabled(isChecked));
        // Tapping anywhere in the container flips the checkbox, which in turn fires the listener
        // that enables agree.
        checkBoxContainer.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));

        return root;
    }

    private void sentResult(boolean allowed) {
        final FragmentActivity act = getActivity();
        // Only a MainActivity host receives the choice; any other host just gets an error log.
        if (!(act instanceof MainActivity)) {
            Log.e(TAG, "sentResult act is NOT MainActivity!!. act="+act);
            return;
        }
        ((MainActivity)act).onCtaResult(allowed);
    }

    /**
     * Returns false, meaning the press was not handled here and the caller's default back
     * behaviour applies.
     */
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed.");
        return false;
    }

    /**
     * A null intent or null data becomes an empty string, which matches no case. Only the two
     * exact data strings open a page; anything else returns false so the caller can handle the
     * intent.
     */
    public boolean startActivityIf(Intent intent) {
        final Uri data = intent != null ? intent.getData() : null;
        final String intentStr = data != null ? data.toString() : "";
        Intent target = null;
        switch (intentStr) {
            case "mzsmarthome://activity/privacy":
                target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/hilbert/user/privacy/index.html"));
                break;

            case "mzsmarthome://activity/protocol":
                target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/hilbert/user/protocol/index.html"));
                break;
        }

        if (target != null) {
            super.startActivity(target);
            return true;
        }
        return false;
    }
}
