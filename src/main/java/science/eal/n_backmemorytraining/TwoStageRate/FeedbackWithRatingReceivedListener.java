package science.eal.n_backmemorytraining.TwoStageRate;

// Listener interface to get the created review and the configured rating
public interface FeedbackWithRatingReceivedListener {
    /**
     * Called with the chosen rating and the review text together.
     */
    void onFeedbackReceived(float rating, String feedback);
}
