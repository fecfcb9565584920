/*
 * Animates a ProgressBar's value: on each frame the Animation framework calls applyTransformation
 * with the interpolated time, and the progress moves in a straight line from `from` to `to`.
 */
package net.sydavik.valenbisi;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

// ProgressBar custom animation -----------
public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;	 
    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;	        
    }	 
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear interpolation. For example, going from 0 to 1500, an interpolatedTime of 0.5
        // sets the progress to 750.
        float value = from + (to - from) * interpolatedTime;
        // The cast truncates rather than rounds, so 749.9 becomes 749.
        progressBar.setProgress((int) value);
    }	       
}
