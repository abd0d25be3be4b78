/*
 * Shows a modal list of three age brackets and reports either the purchase limit level tied to the
 * chosen row or a cancellation to a LevelSelectionListener. The label and level arrays are
 * parallel, so the clicked row position picks the level directly.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 年齢を選択させて購入上限レベルを決めるダイアログ。
 */
public class PurchaseAgeDialog {
    /**
     * Row labels pairing an age bracket with its monthly cap (15 and under up to 5,000 yen, 16 to
     * 17 up to 10,000 yen, 18 and over unlimited); index i here must match index i in levels.
     */
    private static final String[] ageLabels = { "15歳以下 月5,000円まで", "16〜17歳 月10,000円まで", "18歳以上 制限なし" };
    private static final UserPurchaseLimitLevel[] levels = { UserPurchaseLimitLevel.HIGH, UserPurchaseLimitLevel.LOW, UserPurchaseLimitLevel.NONE };

    /**
     * Held in a field so the click handler, created before the dialog exists, can dismiss it.
     */
    private AlertDialog dialog;

    public interface LevelSelectionListener {
        public void onLevelSelected(UserPurchaseLimitLevel level);

        public void onCancel();
    }

    public void show(Activity activity, final LevelSelectionListener listener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ageLabels);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss does not fire the cancel listener, so choosing a row never also reports
                // onCancel, and the listener runs with this dialog already closed.
                dialog.dismiss();
                UserPurchaseLimitLevel level = levels[position];
                listener.onLevelSelected(level);
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setTitle("年齢確認")
                .setMessage("年齢によって買える金額が決まっています。あなたの年齢を選んでください。")
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        // Outside taps are ignored, so the only ways out are choosing a row or the back key, which
        // fires the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
