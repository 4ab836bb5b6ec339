/*
 * RecyclerView adapter that shows high scores, one row per entry. It copies the given scores into
 * its own list. setHighScores replaces that list's contents and redraws every row. Each row is
 * inflated from a layout, with an optional background, and binding fills it with score, name,
 * place, date and a gender/age label coloured from HomeScreen's config fields. The two background
 * setters exclude each other. release() empties the adapter and clears the text-view references of
 * the last holder it created.
 */
package science.eal.n_backmemorytraining;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

class HighScoresAdapter extends RecyclerView.Adapter<HighScoresAdapter.HighScoresViewHolder> {

    /**
     * Filled with addAll, so later changes to the caller's list do not reach the adapter until
     * setHighScores is called again.
     */
    private ArrayList<HighScore> highScoresList = new ArrayList<>();

    /**
     * Row background: each setter clears the other field, and if both are set through the
     * constructors, onCreateViewHolder uses the gradient.
     */
    private GradientDrawable gradientDrawable;
    private Drawable drawable;



    /**
     * Holds only the holder created most recently by onCreateViewHolder; release() clears that one
     * holder's views.
     */
    private HighScoresViewHolder viewHolder;

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    public HighScoresAdapter(ArrayList<HighScore> highScores){
        if (highScores != null)
            highScoresList.addAll(highScores);
    }

    public HighScoresAdapter(ArrayList<HighScore> highScores, GradientDrawable gradientDrawable){
        this(highScores);
        this.gradientDrawable = gradientDrawable;
    }

    public HighScoresAdapter(ArrayList<HighScore> highScores, Drawable drawable){
        this(highScores);
        this.drawable = drawable;
    }

    public void setDrawable(Drawable drawable){
        this.drawable = drawable;
        gradientDrawable = null;
    }

    public void setGradientDrawable(GradientDrawable gradientDrawable){
        this.gradientDrawable = gradientDrawable;
        drawable = null;
    }

    /**
     * Null or empty input leaves the list empty; notifyDataSetChanged then rebinds every visible
     * row.
     */
    public void setHighScores(ArrayList<HighScore> scores) {
        highScoresList.clear();

        if (scores != null) {
            if (scores.size() > 0)
                highScoresList.addAll(scores);
        }
        notifyDataSetChanged();
    }

    /**
     * After this the list is null, so getItemCount reports 0.
     */
    public void release(){
        if (highScoresList != null) {
            highScoresList.clear();
            highScoresList = null;
        }
        if (viewHolder != null) {

            viewHolder.setScore(null);
            viewHolder.setDisplayName(null);
            viewHolder.setGenderAge(null);
            viewHolder.setCity(null);
            viewHolder.setCountry(null);
            viewHolder.setDate(null);

            viewHolder = null;
        }
    }

    @Override
    public int getItemCount() {
        // The null check covers the state left by release().
        if (highScoresList != null)
            return highScoresList.size();
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(HighScoresViewHolder holder, int position) {

        HighScore highScore = highScoresList.get(position);

        // Locale.US keeps the decimal separator a dot whatever the device language; a score of
        // 3.14159 shows as 3.14.
        holder.getScore().setText(String.format(Locale.US,"%.2f", highScore.getScore()));
        // Radius 2 with zero offsets gives an even glow in the accent colour around the text.
        holder.getScore().setShadowLayer(2,0,0, Color.parseColor(HomeScreen.config_accent_color));

        holder.getDisplayName().setText(highScore.getDisplayName());
        holder.getDisplayName().setShadowLayer(2,0,0, Color.parseColor(HomeScreen.config_accent_color));

        StringBuilder city = new StringBuilder(20);
        // The trailing comma separates the city from the country, which sits in its own view, so a
        // city X shows as "X,".
        city.append (highScore.getCity()).append(",");
        holder.getCity().setText(city.toString());
        holder.getCountry().setText(highScore.getCountry());
        holder.getDate().setText(highScore.getDate());


        String genderStr;

        // Codes map 0 to F, 1 to M, 2 to N and -1 to "-"; any other code gives an empty label, so
        // code 5 with age 30 shows ", 30".
        switch (highScore.getGender()){
            case 0:
                genderStr = "F";
                break;
            case 1:
                genderStr = "M";
                break;
            case 2:
                genderStr = "N";
                break;
            case -1:
                genderStr = "-";
                break;
            default:
                genderStr = "";
                break;
        }

        StringBuilder genderAge = new StringBuilder(5);
        genderAge.append(genderStr).append(", ").append(highScore.getAge());
        holder.getGenderAge().setText(genderAge.toString());


        //Overwrite default font color
        if(!HomeScreen.config_primary_font_color.equals("#cccaca")){
            holder.getScore().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            holder.getDisplayName().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            holder.getCity().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            holder.getCountry().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            holder.getDate().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            holder.getGenderAge().setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));

        }

    }

    @Override
    public HighScoresAdapter.HighScoresViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_high_scores_item,viewGroup, false);

        if (gradientDrawable != null){
            itemView.setBackground(gradientDrawable);
        } else if (drawable != null){
            itemView.setBackground(drawable);
        }
        // This replaces whatever holder the field referred to before.
        viewHolder = new HighScoresViewHolder(itemView);

        return viewHolder;
    }

    @Override
    public boolean onFailedToRecycleView(HighScoresAdapter.HighScoresViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    /**
     * Looks up the six row text views once per inflated row, so binding does not search the view
     * tree again.
     */
    public class HighScoresViewHolder extends RecyclerView.ViewHolder {

        private TextView city;

        private TextView country;

        private TextView date;

        private TextView genderAge;

        private TextView score;

        private TextView displayName;



        public HighScoresViewHolder(View view){
            super(view);

            score  = view.findViewById(R.id.records_textView_score);
            displayName = view.findViewById(R.id.records_textView_displayName);
            genderAge = view.findViewById(R.id.records_textView_gender_age);
            city = view.findViewById(R.id.records_textView_city);
            country = view.findViewById(R.id.records_textView_country);
            date = view.findViewById(R.id.records_textView_date);

        }

        public TextView getCity(){
            return city;
        }

        public TextView getCountry() {
            return  country;
        }

        public TextView getDate(){
            return date;
        }

        public TextView getDisplayName() {
            return displayName;
        }

        public TextView getGenderAge(){
            return genderAge;
        }

        public TextView getScore(){
            return score;
        }

        /**
         * These setters are called by release() with null to drop the view references.
         */
        public void setCity(TextView city){
            this.city = city;
        }



        void setCountry(TextView country){
            this.country = country;
        }


        void setDate(TextView date){
            this.date = date;
        }

        void setDisplayName(TextView displayName){
            this.displayName = displayName;

        }

        void setGenderAge(TextView genderAge){
            this.genderAge = genderAge;
        }

        void setScore(TextView score){
            this.score = score;
        }



    }

}
