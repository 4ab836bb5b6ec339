/*
 * Holds one high-score entry: a user id, score, display name, gender, age, city, country and a
 * date string. The full constructor stamps today's date as MM/dd/yyyy and derives age from a birth
 * date in the same format through calculateAge. The empty constructor and setters let a record be
 * filled field by field. Records order by score alone.
 */
package science.eal.n_backmemorytraining;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
class HighScore implements Comparable<HighScore> {
    private int gender;
    private int age;
    private double score;
    private String UID;
    private String date;
    private String displayName;
    private String city;
    private String country;

    public HighScore() {
    }

    public HighScore(String UID, double score, String displayName, int gender, String dob, String city, String country) {
        this.UID = UID;
        this.score = score;
        this.displayName = displayName;
        this.gender = gender;
        this.city = city;
        this.country = country;
        // Formatting with Locale.US keeps the digits at the fixed positions calculateAge reads,
        // whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        date = sdf.format(new Date());
        // A null, "-" or wrong-length birth date leaves age at its default of 0.
        if (dob != null && !dob.equals("-") && dob.length() == 10)
            this.age = calculateAge(dob, date);
    }

    /**
     * Both strings must be MM/dd/yyyy because fields are read at fixed offsets, so other text can
     * throw NumberFormatException. For example, DOB 05/20/1990 on 05/19/2020 first gives 30, then
     * the same month with day 19 before 20 drops it to 29.
     */
    public static int calculateAge(String DOB, String CurrentDate) {
        int CurrentYear = Integer.parseInt(CurrentDate.substring(6, 10));
        int BirthYear = Integer.parseInt(DOB.substring(6, 10));
        int CurrentMonth = Integer.parseInt(CurrentDate.substring(0, 2));
        int BirthMonth = Integer.parseInt(DOB.substring(0, 2));
        int CurrentDay = Integer.parseInt(CurrentDate.substring(3, 5));
        int BirthDay = Integer.parseInt(DOB.substring(3, 5));

        int Age;

        Age = CurrentYear - BirthYear;

        if (CurrentMonth < BirthMonth) //Birth month not yet reached
            Age = Age - 1;
        else if (CurrentMonth == BirthMonth) {
            if (CurrentDay < BirthDay) //Birth day not yet reached
                Age = Age - 1;
        }
        return Age;
    }

    @Override
    public int compareTo(@NonNull HighScore o) {
        // Orders ascending by score, so a sort puts the lowest score first.
        return Double.compare(score, o.getScore());
    }


    public int getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDate() {
        return date;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getGender() {
        return gender;
    }

    public double getScore() {
        return score;
    }

    public String getUID() {
        return UID;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

}
