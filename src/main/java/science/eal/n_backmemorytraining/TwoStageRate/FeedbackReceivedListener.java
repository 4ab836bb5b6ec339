package science.eal.n_backmemorytraining.TwoStageRate;

// Listener interface to get the created review
public interface FeedbackReceivedListener {
    /**
     * Called with the text of the review the user wrote.
     */
    void onFeedbackReceived(String feedback);
}
