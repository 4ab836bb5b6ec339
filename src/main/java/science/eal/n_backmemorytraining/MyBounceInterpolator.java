/*
 * Bounce easing for Android animations. The output is 0 at time 0 and then swings around 1 with
 * shrinking amplitude.
 */
package science.eal.n_backmemorytraining;

import android.view.animation.Interpolator;

class MyBounceInterpolator implements Interpolator {

    private double mAmplitude = 1;
    private double mFrequency = 10;
    
    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }
    
    // Damped oscillation: 1 - e^(-t/amplitude) * cos(frequency * t)
    @Override
    public float getInterpolation(float time) {
        // At time 0 this gives -1 + 1 = 0; a smaller amplitude damps the swings faster.
        return (float)((Math.pow(Math.E, -time/mAmplitude) * -1 * Math.cos(mFrequency * time)) + 1);
    }
    
}
