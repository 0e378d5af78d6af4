/*
 * Fragment that lists the cards of one manual transcription tab. To show the list, it queries the
 * card store for the tab's cards and turns each card into a row of name, company and creation time
 * taken from the card's scan items. It then sorts the rows by the current key and installs a fresh
 * adapter over them. The tab and sort key are set through sortTranscribedList and reused on every
 * refresh from onResume.
 */
package com.fenbetec.fragment;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list of the manual transcription screen: the cards of one tab, each with its name and
 * company, in the order last asked for.
 */
public class WebSyncDetailedFragment extends Fragment {

    private ListView list;
    /**
     * 0 shows the cards waiting for transcription; any other value shows the transcribed cards.
     */
    private int tab = 0;
    /**
     * 0 keeps the stored order, and 1 to 6 are the keys that sortTranscribedList lists. Any other
     * value also keeps the stored order.
     */
    private int sortKey = 0;

    private static class Row {
        /**
         * Empty rather than null, so sorting and display work for a card with no name or company
         * item, and such cards come first in A-Z order.
         */
        String name = "";
        String company = "";
        long created;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_websync_detail, container, false);
        list = (ListView) view.findViewById(R.id.cards);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cards may have been sent or transcribed while the screen was away.
        showCards();
    }

    /**
     * Shows the cards of the tab (0 waiting for transcription, 1 transcribed) sorted by the key: 0
     * as stored, 1 name A-Z, 2 name Z-A, 3 oldest first, 4 newest first, 5 company A-Z, 6 company
     * Z-A. Called before the view exists, it only remembers them for when the view is shown.
     */
    public void sortTranscribedList(int tab, int sortKey) {
        this.tab = tab;
        this.sortKey = sortKey;
        // list is null until onCreateView runs, so the refresh waits for onResume.
        if (list != null) {
            showCards();
        }
    }

    private void showCards() {
        BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
        final List<Row> rows = new ArrayList<Row>();
        Cursor cursor = tab == 0 ? dataStore.getTranscriptionPendingCards() : dataStore.getTranscribedCards();
        try {
            while (cursor.moveToNext()) {
                Row row = new Row();
                // Sort keys 3 and 4 compare this timestamp value.
                row.created = cursor.getLong(cursor.getColumnIndex("timestamp"));
                // The first name item and the first company item stand for the card.
                boolean hasName = false, hasCompany = false;
                // Loads each card's scan items separately, by its _id, while the cursor is still
                // open.
                for (ScanItem item : dataStore.getCardScanItems(cursor.getLong(cursor.getColumnIndex("_id")))) {
                    // getType gives null for an unknown code, which matches neither branch, so
                    // such items are skipped.
                    if (!hasName && item.getType() == ScanItem.Type.OCRElementTypeFirstNameLastName) {
                        row.name = item.getData();
                        hasName = true;
                    } else if (!hasCompany && item.getType() == ScanItem.Type.OCRElementTypeCompany) {
                        row.company = item.getData();
                        hasCompany = true;
                    }
                }
                rows.add(row);
            }
        } finally {
            // Closed in finally so that the cursor is released even when reading a row throws.
            cursor.close();
        }
        // A stable sort: cards that compare equal, and all of them for key 0, keep the stored order.
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                switch (sortKey) {
                    case 1:
                        // The comparison ignores case, so "adam" sorts before "Bob" here, while
                        // plain compareTo would put "Bob" first.
                        return a.name.compareToIgnoreCase(b.name);
                    case 2:
                        return b.name.compareToIgnoreCase(a.name);
                    case 3:
                        return Long.compare(a.created, b.created);
                    case 4:
                        return Long.compare(b.created, a.created);
                    case 5:
                        return a.company.compareToIgnoreCase(b.company);
                    case 6:
                        return b.company.compareToIgnoreCase(a.company);
                    default:
                        return 0;
                }
            }
        });
        // A new adapter is installed over the rows just built on every refresh, so the list always
        // matches the last query.
        list.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused, and the typeface and text are set every time
                // because a recycled view still shows the previous row.
                View v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mt_card_item, parent, false);
                }
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setTypeface(CBFont.TYPEFACE.museoSans500());
                name.setText(rows.get(position).name);
                TextView company = (TextView) v.findViewById(R.id.company);
                company.setTypeface(CBFont.TYPEFACE.museoSans300());
                company.setText(rows.get(position).company);
                return v;
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the row's position in the sorted list, not the card's database id.
                return position;
            }

            @Override
            public int getCount() {
                return rows.size();
            }
        });
    }
}
