package com.talbeza.android.nfbookreader.epub;

class PaginatedChapter$ChapterState$6 implements Runnable {
    final PaginatedChapter.ChapterState state;

    PaginatedChapter$ChapterState$6(PaginatedChapter.ChapterState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Adds the state's listeners on whichever thread runs this task.
        state.addListeners();
    }
}
