/*
 * Runs a flashcard quiz over a session chosen by the intent's SOURCE position: an entry of the
 * bookmark/word list, the recent history, or a review drawn from the current dictionary. Each card
 * shows a question side and an answer side; a flip rotates the card edge-on, swaps the question
 * and article views, then rotates back, and marks the cursor visited. The yes/no buttons record
 * the answer on the session cursor, and menu items step between cards, flip, or end with a result
 * dialog of counts. Article text arrives asynchronously through DictionaryManager tasks, and
 * ArticleLoader puts it into the article view.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.document.ContentNode;
import com.fenlerel.util.Analytics;
import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.cursor.DictionaryCard;
import com.fenlerel.msdict.viewer.cursor.FlipAnimation;
import com.fenlerel.msdict.viewer.cursor.FlashcardSession;
import com.fenlerel.msdict.viewer.cursor.MarkedCursor;
import com.fenlerel.msdict.viewer.cursor.ReviewCard;
import com.fenlerel.msdict.viewer.cursor.WordList;
import com.fenlerel.msdict.viewer.cursor.WordListCard;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;

public class FlashcardActivity extends AppCompatActivity {
    private FlashcardSession flashcardSession;
    private TextView questionView;
    private ArticleView articleView;
    /**
     * True from the start to the end of each half of a flip; flipCard ignores requests while it is
     * set.
     */
    private boolean flipping = false;

    /**
     * Positions below the list size pick an entry with named children; the position just past the
     * end picks recent history if the list is enabled; anything else gives a review. For example,
     * with a size of 3, position 3 on an enabled list gives history and position 4 gives a review.
     */
    private FlashcardSession createSession(WordList wordList, int position) {
        FlashcardSession session;

        if (position < wordList.size()) {
            EntryNode node = wordList.nodeAt(position, BookmarkStore.getBookmarks(this));
            Analytics.assertTrue(null != node && 0 < node.countNamedChildren());
            session = new DictionaryCard(node.countNamedChildren(), false, node);
        } else if (position == wordList.size() && wordList.isEnabled()) {
            WordListProvider recentHistory = WordListProvider.load(this);
            Analytics.assertTrue(0 < recentHistory.size());
            session = new WordListCard(recentHistory.size(), false, recentHistory);

        } else {
            DictionaryManager manager = DictionaryManager.getInstance(this);
            // With no current dictionary, a task for the first dictionary's engine is queued
            // before the review card is built.
            if (null == manager.getCurrentDictionaryKey()) {
                manager.enqueueTask(new ErrorAwareEngine(manager.getDictionaries()[0].getEngine()) {
                    @Override
                    protected Context getTaskContext() {
                        return FlashcardActivity.this;
                    }
                });
            }
            // 20 is passed where the other branches pass their item count.
            session = new ReviewCard(20, manager.getWordCount(), manager.getCurrentDictionaryKey());
        }
        return session;
    }

    /**
     * The question side turns to +90 and the answer side to -90; the visited state and the answer
     * buttons change at once, before the animation ends.
     */
    private void flipCard() {
        if (!flipping) {
            if (articleView.getVisibility() == View.GONE) {
                startFlipAnimation(0, 90, new FlipListener(true));
                flashcardSession.getCursor().setVisited(true);
            } else {
                startFlipAnimation(0, -90, new FlipListener(true));
                flashcardSession.getCursor().setVisited(false);
            }
            updateAnswerButtons(true);
        }
    }

    private void startFlipAnimation(float from, float to, Animation.AnimationListener listener) {

        final View fcView = findViewById(R.id.flashcard_view);
        // Find the center of the view
        final float centerX = fcView.getWidth() / 2f;
        final float centerY = fcView.getHeight() / 2f;

        /*
         * rotate with the center of the view as the axis of rotation
         */
        final FlipAnimation rotation = new FlipAnimation(from, to, centerX,
                centerY);
        // Runs for one second at a steady rate; fillAfter holds the end angle so the card stays
        // edge-on until FlipListener starts the second half.
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setFillAfter(true);
        if (listener != null) {
            rotation.setAnimationListener(listener);
        }
        fcView.startAnimation(rotation);
    }

    /**
     * The buttons are shown only once the card has been flipped, and the checked button mirrors
     * the cursor: primary checks yes, secondary checks no, and neither clears the group.
     */
    private void updateAnswerButtons(boolean resetAnswerBtns) {
        MarkedCursor c = this.flashcardSession.getCursor();
        // update the is answer correct? radio buttons
        if (resetAnswerBtns) {
            int visibility = c.isVisited() ? View.VISIBLE : View.GONE;
            TextView lbl = findViewById(R.id.is_answer_correct_lbl);
            lbl.setVisibility(visibility);
            RadioButton btnYes = findViewById(R.id.yes_radio_btn);
            btnYes.setVisibility(visibility);
            RadioButton btnNo = findViewById(R.id.no_radio_btn);
            btnNo.setVisibility(visibility);
        }
        if (c.isVisited()) {
            RadioGroup group = findViewById(R.id.yes_no_group);
            if (c.isPrimary()) {
                group.check(R.id.yes_radio_btn);
            } else if (c.isSecondary()) {
                group.check(R.id.no_radio_btn);
            } else {
                group.clearCheck();
            }
        }
    }

    private void refreshCard() {
        Analytics.assertTrue(null != this.flashcardSession);
        // Realigns the views when the visited state disagrees with the article's visibility or
        // both views share one state. For example, moving to an unvisited card while the answer is
        // shown gives false != true, so the article is hidden and the question shown.
        boolean resetAnswerBtns = (this.flashcardSession.getCursor()
                .isVisited() != (articleView.getVisibility() == View.VISIBLE)
                || questionView.getVisibility() == articleView.getVisibility());
        if (resetAnswerBtns) {
            if (flashcardSession.getCursor().isVisited()) {
                questionView.setVisibility(View.GONE);
                if (articleView.getVisibility() == View.GONE) {
                    articleView.setVisibility(View.VISIBLE);
                }
            } else {
                articleView.setVisibility(View.GONE);
                if (questionView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.VISIBLE);
                }
            }
        }
        updateAnswerButtons(resetAnswerBtns);

        String questionWhole = this.flashcardSession.getQuestion();
        // A session with no question shows the loading label until ArticleLoader.onContent puts in
        // the hit text.
        if (null == questionWhole) {
            questionWhole = getResources().getString(R.string.label_loading);
        }
        questionView.setText(questionWhole);

        // Each refresh queues a new article load for the current word, and the result arrives in
        // ArticleLoader.onContent.
        DictionaryManager.getInstance(this).enqueueTask(new ArticleLoader(flashcardSession.getWord()));
    }

    /**
     * Inflates the layout anew and rebinds the fields, so it serves both first creation and
     * configuration changes.
     */
    private void setupViews() {
        setContentView(R.layout.flashcard);

        TextView lbl = findViewById(R.id.is_answer_correct_lbl);
        lbl.setText(R.string.is_answer_correct_lbl);

        articleView = findViewById(R.id.article);
        questionView = findViewById(R.id.question_view);

        RadioButton btnYes = findViewById(R.id.yes_radio_btn);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes sets orientation true and no sets false, which updateAnswerButtons later
                // reads back through isPrimary and isSecondary.
                flashcardSession.getCursor().setOrientation(true);
            }
        });

        RadioButton btnNo = findViewById(R.id.no_radio_btn);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashcardSession.getCursor().setOrientation(false);
            }
        });

        refreshCard();
    }

    /**
     * The result dialog gets the cursor's size and its primary and secondary counts.
     */
    private void endTest() {
        // go in the result screen
        MarkedCursor current = flashcardSession.getCursor();
        ResultDialog resultDialog = ResultDialog.newInstance(null, current.getSize(),
                current.countPrimary(), current.countSecondary());
        resultDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stops any running flip on the old view before the layout is inflated again.
        final View fcView = findViewById(R.id.flashcard_view);
        fcView.clearAnimation();

        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String historyTitle = getIntent().getStringExtra("TITLE");
        // A missing SOURCE extra means position 0, the first list entry.
        int position = getIntent().getIntExtra("SOURCE", 0);
        setTitle(historyTitle);

        EntryNode bookmarks = BookmarkStore.getBookmarks(this);
        WordListProvider recentHistory = WordListProvider.load(this);
        WordList wordList = new WordList(bookmarks, recentHistory);
        flashcardSession = createSession(wordList, position);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flashcard_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Stepping is guarded by hasPrevious and hasNext; invalidating the menu makes
        // onPrepareOptionsMenu update which arrows are enabled.
        if (itemId == R.id.menu_previous_card) {
            if (flashcardSession.hasPrevious()) {
                flashcardSession.previous();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
                refreshCard();
            }
            return true;
        } else if (itemId == R.id.menu_next_card) {
            if (flashcardSession.hasNext()) {
                flashcardSession.next();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
                refreshCard();
            }
            return true;
        } else if (itemId == R.id.menu_flip_card) {
            flipCard();
            return true;
        } else if (itemId == R.id.menu_end_test) {
            endTest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The guard skips enabling while no session exists yet.
        if (this.flashcardSession != null) {
            menu.findItem(R.id.menu_previous_card)
                    .setEnabled(this.flashcardSession.hasPrevious());
            menu.findItem(R.id.menu_next_card).setEnabled(this.flashcardSession.hasNext());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the article for one word and shows it when the content arrives.
     */
    private class ArticleLoader extends ErrorAwareEngine {
        ArticleLoader(String word) {
            super(word);
        }

        @Override
        protected Context getTaskContext() {
            return FlashcardActivity.this;
        }

        @Override
        public void onContent(String uniqueHit, ContentNode content, String word) {
            articleView.setDocument(content);
            articleView.setLinksEnabled(!DictionaryManager.getInstance(getTaskContext()).isSyncEnabled());
            if (flashcardSession.getQuestion() == null) {
                questionView.setText(uniqueHit);
            }
        }
    }

    /**
     * Handles the two halves of a flip: an instance built with true swaps the views when it ends
     * and starts the second half with a false instance, whose end only clears flipping. The
     * question side runs 0 to 90, then -90 to 0; the answer side runs 0 to -90, then 90 to 0.
     */
    private class FlipListener implements Animation.AnimationListener {
        private boolean showingAnswer;

        FlipListener(boolean showAnswerAfterwards) {
            showingAnswer = showAnswerAfterwards;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            FlashcardActivity.this.flipping = false;
            if (this.showingAnswer) {
                if (articleView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.GONE);
                    articleView.setVisibility(View.VISIBLE);
                    startFlipAnimation(-90, 0, new FlipListener(false));
                } else {
                    articleView.setVisibility(View.GONE);
                    questionView.setVisibility(View.VISIBLE);
                    startFlipAnimation(90, 0, new FlipListener(false));
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            FlashcardActivity.this.flipping = true;
        }
    }
}
