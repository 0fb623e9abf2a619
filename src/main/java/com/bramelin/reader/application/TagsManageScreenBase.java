/*
 * Shows the tags_manage layout, marks the application as being in tags-manager mode, and wires the
 * layout's info button to open the application's tags manager screen.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TagsManageScreenBase extends ReaderActivityBase {

    @Override
    public int getLayoutResId() {
        return R.layout.tags_manage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerLibApplication.isTagsManager = true;
        setContentView(getLayoutResId());
        findViewById(R.id.tags_manage_info_btn).setOnClickListener(manageListener);
    }

    View.OnClickListener manageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent tagsActivity = new Intent(getApplicationContext(), readerLibApplication.getTagsManagerClass());
            startActivity(tagsActivity);
            // Finishing here replaces this screen with the tags manager instead of stacking the
            // two.
            finish();
        }
    };

}
