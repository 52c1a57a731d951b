package app.boomerang;

import android.view.animation.Interpolator;

/** Sine ease-in-out. */
public class SineInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (1 - Math.cos(Math.PI * input)) / 2;
    }
}
