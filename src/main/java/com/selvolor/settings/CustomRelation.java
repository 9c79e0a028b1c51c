/*
 * Lets the user type a custom relation name and returns it to the caller as the "relation" result
 * extra. The caller supplies the current relation and the list of preset names. The field is
 * prefilled only when the current value is not one of the presets. Confirming runs four checks in
 * order (empty, same as a preset, CommonUtil.compileExChar, containsEmoji) and shows a toast for
 * the first that fails. Every other exit returns RESULT_OK with an empty relation.
 */
package com.selvolor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvolor.R;
import com.selvolor.activity.BaseActivity;
import com.selvolor.tools.CommonUtil;

import java.util.List;

public class CustomRelation extends BaseActivity implements View.OnClickListener {
    private EditText mEtRelation;
    private String relationStr;
    private List<String> mRelationName;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_relation_layout);
        mRelationName = getIntent().getStringArrayListExtra("mRelationName");
        relationStr = getIntent().getStringExtra("relationStr");
        mEtRelation = (EditText) findViewById(R.id.et_relation);
        // A preset value starts the field empty; a custom value is shown with the cursor placed
        // after its last character.
        if (!mRelationName.contains(relationStr)) {
            mEtRelation.setText(relationStr);
            mEtRelation.setSelection(relationStr.length());
        }
        findViewById(R.id.abs_vague_relation).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.ly_relation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Backdrop tap and cancel share onBackPressed, so both give the caller the same empty
            // result.
            case R.id.abs_vague_relation:
            case R.id.tv_cancel:
                onBackPressed();
                break;
            case R.id.tv_ok:
                if (TextUtils.isEmpty(mEtRelation.getText())) {
                    toast(R.string.relation_cant_null);
                }else if(mRelationName.contains(mEtRelation.getText().toString())){
                    toast(R.string.relation_cant_repeat);
                }else if(CommonUtil.compileExChar(mEtRelation.getText().toString())){
                    toast(R.string.msg_exp_error);
                }else if(CommonUtil.containsEmoji(mEtRelation.getText().toString())){
                    toast(R.string.msg_em_error);
                } else {
                    Intent intent = new Intent();
                    // Only reached when all four checks pass, so the returned text is non-empty
                    // and not a preset.
                    intent.putExtra("relation", mEtRelation.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.ly_relation:
                //禁用输入框点击
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK rather than RESULT_CANCELED, so the caller must read an empty
        // relation as "no choice made".
        Intent intent = new Intent();
        intent.putExtra("relation", "");
        setResult(RESULT_OK, intent);
        finish();
        // Called after finish() so the closing transition uses the same animation pair the caller
        // used when opening this screen.
        overridePendingTransition(R.anim.dg_inside_in, R.anim.dg_inside_out);
    }

}
