/*
 * Shows a push message as a dialog-style screen with one or two confirm buttons, built from a
 * PushDataModel passed in the intent. onCreate must load the data before building the views,
 * because initViews reads the schema list, title and body that the load step sets. A confirm click
 * hands the matching schema URL to SchemaStateManager. Any click on a button with a listener,
 * cancel included, then ends the activity.
 */
package com.dorletix.android.mapcentral.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;

import java.util.List;

public class MsgDialogActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private View singleSchemaContainer;
    private View doubleSchemaContainer;
    private PushDataModel pushData;
    private List<PushDataModel.ExtraEntity.SchemaArrayEntity> schemaList;
    private String title;
    private String content;
    private PushDataModel.ExtraEntity.SchemaArrayEntity secondSchema;
    private PushDataModel.ExtraEntity.SchemaArrayEntity firstSchema;

    /**
     * 启动当前的页面
     *
     * @param context 上下文句柄
     */
    public static void launch(Context context, PushDataModel pushData) {
        // This adds no FLAG_ACTIVITY_NEW_TASK, so it suits callers that are themselves Activities.
        // LeanCloudPushReceiver builds its own intent with that flag.
        Intent intent = new Intent();
        intent.setClass(context, MsgDialogActivity.class);
        intent.putExtra(LeanCloudPushReceiver.NOTIFICATION_ACTION_DATA, pushData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_dialog);
        //加载push的数据
        loadPushData();

        //初始化界面
        initViews();

    }

    /**
     * 加载本地数据
     */
    private void loadPushData() {
        // Reads back the object LeanCloudPushReceiver parcelled under NOTIFICATION_ACTION_DATA.
        // The receiver opens this screen only after checking that extra, aps, alert and a
        // non-empty schema_array all exist.
        pushData = getIntent().getParcelableExtra(LeanCloudPushReceiver.NOTIFICATION_ACTION_DATA);
        schemaList = pushData.getExtra().getSchema_array();
        title = pushData.getAps().getAlert().getTitle();
        content = pushData.getAps().getAlert().getBody();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentView = (TextView) findViewById(R.id.dialog_content);
        singleSchemaContainer = findViewById(R.id.singleSchemaContainer);
        doubleSchemaContainer = findViewById(R.id.doubleSchemaContainer);
        titleView.setText(title);
        contentView.setText(content);


        // The first entry always exists when the screen is opened by the receiver, because an
        // empty schema list fails its parse.
        firstSchema = schemaList.get(0);
        // With two or more entries, the two-button layout is used and only the first two are
        // shown. Any further entries are ignored.
        if (schemaList.size() > 1) {
            secondSchema = schemaList.get(1);
            singleSchemaContainer.setVisibility(View.GONE);
            doubleSchemaContainer.setVisibility(View.VISIBLE);

            View cancel = doubleSchemaContainer.findViewById(R.id.all_cancel);
            cancel.setOnClickListener(this);

            TextView firstSchemaView = (TextView) doubleSchemaContainer.findViewById(R.id.first_schema);
            TextView secondSchemaView = (TextView) doubleSchemaContainer.findViewById(R.id.second_schema);
            // Default labels replace empty schema titles, so a button never shows blank text.
            firstSchemaView.setText(TextUtils.isEmpty(firstSchema.getTitle()) ? "确认1" : firstSchema.getTitle());
            firstSchemaView.setOnClickListener(this);

            secondSchemaView.setText(TextUtils.isEmpty(secondSchema.getTitle()) ? "确认2" : secondSchema.getTitle());
            secondSchemaView.setOnClickListener(this);
        } else {
            singleSchemaContainer.setVisibility(View.VISIBLE);
            doubleSchemaContainer.setVisibility(View.GONE);

            View cancel = singleSchemaContainer.findViewById(R.id.schema_cancel);
            cancel.setOnClickListener(this);

            TextView textView = (TextView) singleSchemaContainer.findViewById(R.id.schema_confirm);
            // The single-button layout uses the first schema. Its default label is "确认".
            textView.setText(TextUtils.isEmpty(firstSchema.getTitle()) ? "确认" : firstSchema.getTitle());
            textView.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // -1 marks a click that runs no schema, which is what a cancel button gives.
        int index = -1;

        switch (v.getId()) {
            // The single-layout confirm button and the first button of the two-button layout both
            // map to entry 0.
            case R.id.schema_confirm:
            case R.id.first_schema:
                index = 0;
                break;

            case R.id.second_schema:
                index = 1;
                break;
        }

        // cancel buttons only close the dialog
        if (index != -1) {
            // The index matches the entry whose title the clicked button shows, so the second
            // button runs schema_array[1].
            SchemaStateManager.getInstance().excuteMsgSchemaAction(this, schemaList.get(index).getSchema_url());
        }
        // The dialog closes after every handled click, whether a schema ran or not.
        finish();
    }
}
