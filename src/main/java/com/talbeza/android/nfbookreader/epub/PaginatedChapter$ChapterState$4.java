package com.talbeza.android.nfbookreader.epub;

class PaginatedChapter$ChapterState$4 implements Runnable {
    final PaginatedChapter.ChapterState state;

    PaginatedChapter$ChapterState$4(PaginatedChapter.ChapterState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Removes the state's listeners on whichever thread runs this task.
        state.removeListeners();
    }
}
