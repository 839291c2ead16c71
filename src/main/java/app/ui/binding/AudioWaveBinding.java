/*
 * Wraps an inflated audio wave layout in typed, final references to its root ConstraintLayout and
 * four required children. inflate builds the view tree from LayoutIds.audioWaveLayout and hands it
 * to bind. bind looks up each child ID in turn and either builds the binding or throws, naming the
 * first ID it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.cynolin.laifufm.ui.voice.AudioWaveView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Typed view-binding wrapper for the audio wave layout.
 */
public final class AudioWaveBinding implements ViewBinding {

    public final ConstraintLayout root;

    public final AudioWaveView audioWave;

    public final Guideline guideline;

    public final ImageView iconView;

    public final TextView timerText;

    /**
     * Stores the views as given, with no lookups or null checks, so any caller other than bind
     * must pass views of the matching layout.
     */
    public AudioWaveBinding(
            ConstraintLayout root,
            AudioWaveView audioWave,
            Guideline guideline,
            ImageView iconView,
            TextView timerText
    ) {
        this.root = root;
        this.audioWave = audioWave;
        this.guideline = guideline;
        this.iconView = iconView;
        this.timerText = timerText;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Passes a null parent with no attachment, so the inflater has no parent to build the root's
     * layout params from its layout_ attributes.
     */
    public static AudioWaveBinding inflate(LayoutInflater inflater) {
        return AudioWaveBinding.inflate(inflater, null, false);
    }

    public static AudioWaveBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflates with attach false and then adds the view itself when asked. The parent
        // is still passed so the root gets layout params. A true attachToParent requires a
        // non-null parent, or addView throws.
        View rootView = inflater.inflate(LayoutIds.audioWaveLayout, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static AudioWaveBinding bind(View rootView) {
        // id is overwritten before every lookup, so when one returns null the chain falls through
        // with id still holding that ID. For example, a missing guideline leaves id at
        // ViewIds.guideline.
        int id = ViewIds.audioWave;
        AudioWaveView audioWave = (AudioWaveView) ViewBindings.findChildViewById(rootView, id);
        if (audioWave != null) {
            id = ViewIds.guideline;
            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (guideline != null) {
                id = ViewIds.iconView;
                ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (iconView != null) {
                    id = ViewIds.timerText;
                    TextView timerText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (timerText != null) {
                        return new AudioWaveBinding(
                                (ConstraintLayout) rootView,
                                audioWave,
                                guideline,
                                iconView,
                                timerText
                        );
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the numeric id into
        // its package:type/name form for the message.
        String missing = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }
}
