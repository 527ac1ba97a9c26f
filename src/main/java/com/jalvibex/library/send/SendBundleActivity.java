/*
 * The report form. onCreate marks a report in progress, fills the fields from the intent's
 * SendBundleInfo (or a fresh one) and wires the Send and Cancel buttons. send checks the required
 * fields, copies the trimmed input back into the bundle and closes. Every exit goes through close,
 * which clears the in-progress flag and passes the result to Jalvibex.onSendBundleResult, with the
 * bundle only when sending.
 */
package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexOptions;
import com.jalvibex.library.R;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.view.ReportDialog;

import java.util.ArrayList;

/**
 * The report screen: the user fills in the report, then sends or cancels it.
 */
public class SendBundleActivity extends Activity {
    static final String EXTRA_BUNDLE = "bundle";
    static final String EXTRA_SOURCE = "source";
    private SendBundleInfo bundle;
    private EditText summary;
    private EditText description;
    private EditText email;
    private EditText labels;
    private Spinner severity;

    public static Intent getIntent(Context context, SendBundleInfo bundle, CreateIssueRequest.Source source) {
        return new Intent(context, SendBundleActivity.class)
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(EXTRA_SOURCE, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Jalvibex.onSendBundleStarted(this);
        JalvibexCore core = JalvibexCore.getInstance();
        core.getReportingState().setReportInProgress(true);
        setContentView(R.layout.jalvibex_activity_send_bundle);
        getWindow().getDecorView().setBackgroundColor(core.getAppearance().backgroundColor);
        summary = findViewById(R.id.jalvibex_summary);
        description = findViewById(R.id.jalvibex_description);
        email = findViewById(R.id.jalvibex_email);
        labels = findViewById(R.id.jalvibex_labels);
        severity = findViewById(R.id.jalvibex_severity);

        bundle = (SendBundleInfo) getIntent().getSerializableExtra(EXTRA_BUNDLE);
        if (bundle == null) {
            // With no bundle extra, as when started from the notification, a fresh bundle carries
            // only the core's no-video reason.
            bundle = new SendBundleInfo(core.getNoVideoReason(), null, null, null);
        }

        // The source always comes from the intent and overrides whatever the bundle carried. It is
        // null when there is no source extra.
        bundle.IssueSource = (CreateIssueRequest.Source) getIntent().getSerializableExtra(EXTRA_SOURCE);
        summary.setText(bundle.Summary);
        description.setText(bundle.Description);
        // The email is prefilled from the core, not from the bundle.
        email.setText(core.getEmail());
        severity.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, IssueSeverity.values()));
        // The adapter lists IssueSeverity.values() in declaration order, so the ordinal is the
        // spinner position. With no severity in the bundle, the options' default is selected.
        severity.setSelection((bundle.Severity == null ? core.getOptions().getDefaultBugSeverity() : bundle.Severity).ordinal());
        // When labels are disabled, the field keeps its state from the layout, and send leaves
        // bundle.Labels as it was.
        if (core.getOptions().isReportLabelsEnabled()) {
            labels.setVisibility(View.VISIBLE);
            labels.setText(bundle.Labels == null ? null : TextUtils.join(", ", bundle.Labels));
        }

        findViewById(R.id.jalvibex_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        findViewById(R.id.jalvibex_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel.
        close(false);
    }

    private void send() {
        JalvibexOptions options = JalvibexCore.getInstance().getOptions();
        boolean labelsShown = labels.getVisibility() == View.VISIBLE;
        // Every empty required field gets its message, not only the first one.
        boolean filled = check(summary, options.isReportSummaryRequired())
                & check(description, options.isReportDescriptionRequired())
                & check(email, options.isReportEmailRequired())
                & check(labels, labelsShown && options.isReportLabelsRequired());
        // Hidden labels always pass, because their required flag is false.
        if (!filled) {
            return;
        }

        bundle.Summary = text(summary);
        bundle.Description = text(description);
        bundle.Email = text(email);
        bundle.Severity = (IssueSeverity) severity.getSelectedItem();
        if (labelsShown) {
            bundle.Labels = new ArrayList<>();
            // For example, "ui, , crash " gives ["ui", "crash"]; empty pieces are dropped.
            for (String label : text(labels).split(",")) {
                if (!label.trim().isEmpty()) {
                    bundle.Labels.add(label.trim());
                }
            }
        }

        close(true);
    }

    private boolean check(EditText field, boolean required) {
        // The text is trimmed first, so whitespace alone counts as empty. The error is shown on
        // the field itself.
        if (required && text(field).isEmpty()) {
            field.setError(getString(R.string.jalvibex_required));
            return false;
        }

        return true;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private void close(boolean send) {
        // Cleared on both paths, before the result is passed on.
        JalvibexCore.getInstance().getReportingState().setReportInProgress(false);
        if (!send) {
            // The additional data agreed to for this report does not go with a later one.
            ReportDialog.getInstance().takeAdditionalData();
        }

        // The result is null on cancel.
        Jalvibex.onSendBundleResult(send, send ? bundle : null);
        finish();
    }
}
