/*
 * Shows a MsgMode.MessagesBean as the same dialog layout the push dialog uses, always in the
 * single-button form with a fixed "确认" label. loadMessage must run before initViews, which reads
 * the message's title and content. Confirm passes the message's schema to SchemaStateManager;
 * cancel only closes the screen.
 */
package com.dorletix.android.mapcentral.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.MsgMode;

public class MsgDialogActivity_ extends Activity implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private View singleSchemaContainer;
    private View doubleSchemaContainer;

    private MsgMode.MessagesBean message;

    /**
     * 启动当前的页面
     *
     * @param context 上下文句柄
     */
    public static void launch(Context context, MsgMode.MessagesBean pushData) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the caller should be an Activity. The key is the
        // same extra name the push dialog uses, but here it carries a MessagesBean.
        Intent intent = new Intent();
        intent.setClass(context, MsgDialogActivity_.class);
        intent.putExtra(LeanCloudPushReceiver.NOTIFICATION_ACTION_DATA, pushData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_dialog);
        //加载push的数据
        loadMessage();

        //初始化界面
        initViews();

    }

    /**
     * 加载本地数据
     */
    private void loadMessage() {
        // Reads the MessagesBean that launch placed under NOTIFICATION_ACTION_DATA.
        message = getIntent().getParcelableExtra(LeanCloudPushReceiver.NOTIFICATION_ACTION_DATA);

    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentView = (TextView) findViewById(R.id.dialog_content);
        singleSchemaContainer = findViewById(R.id.singleSchemaContainer);
        doubleSchemaContainer = findViewById(R.id.doubleSchemaContainer);
        titleView.setText(message.getTitle());
        contentView.setText(message.getContent());


        // The two-button container stays hidden, so only schema_confirm and schema_cancel get
        // listeners here.
        singleSchemaContainer.setVisibility(View.VISIBLE);
        doubleSchemaContainer.setVisibility(View.GONE);

        View cancel = singleSchemaContainer.findViewById(R.id.schema_cancel);
        cancel.setOnClickListener(this);

        TextView textView = (TextView) singleSchemaContainer.findViewById(R.id.schema_confirm);
        textView.setText("确认");
        textView.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int index = -1;

        // The layout also holds first_schema and second_schema, but no listener is set on them
        // here. In practice only schema_confirm gives an index, which is 0.
        switch (v.getId()) {
            case R.id.schema_confirm:
            case R.id.first_schema:
                index = 0;
                break;

            case R.id.second_schema:
                index = 1;
                break;
        }

        // cancel button only closes the dialog
        if (index != -1) {
            // The index itself is not used; a confirm click always runs the message's single
            // schema.
            SchemaStateManager.getInstance().excuteMsgSchemaAction(this, message.getSchema());
        }
        finish();
    }

}
