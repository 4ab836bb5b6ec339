package science.eal.n_backmemorytraining;

/**
 * Profile stored under users/<uid>. The database maps it through its getX/setX pairs, so it needs
 * the no-argument constructor. Unknown values are "-" and gender -1, as RegisterUser leaves them.
 */
public class User {

    private String displayName;
    private String email;
    private String birthDate = "-";
    private String city = "-";
    private String country = "-";
    private int gender = -1;

    public User() {
    }

    public User(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    // Drops what this object holds once it has been replaced.
    public void clearMemory() {
        displayName = null;
        email = null;
        birthDate = null;
        city = null;
        country = null;
    }
}
