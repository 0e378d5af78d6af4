package com.fenbetec.fragment;

import android.app.Fragment;

// Skeleton: issue "manual transcription" gives it its behaviour.
public class WebSyncDetailedFragment extends Fragment {

    public void sortTranscribedList(int tab, int sortKey) {
    }
}
