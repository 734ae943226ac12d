/*
 * Shows one tutorial image in its own fragment. newInstance stores the drawable resource ID in the
 * arguments, and onCreateView reads it back, so the image is restored when the system recreates
 * the fragment.
 */
package com.galvetro.moko;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galvetro.yoho.R;

public class TutorialImageFragment extends Fragment {

  public static TutorialImageFragment newInstance(final Integer drawableResId) {
    final Bundle args = new Bundle();
    // Key read back in onCreateView; both places must use the same string.
    args.putInt("drawable_id", drawableResId);

    TutorialImageFragment f = new TutorialImageFragment();
    f.setArguments(args);

    return f;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    final View rootView = inflater.inflate(R.layout.fragment_tutorial_image, container, false);

    final int drawableId = getArguments().getInt("drawable_id");

    final ImageView imageView = rootView.findViewById(R.id.tutorial_fragment_image_view);
    imageView.setImageResource(drawableId);

    return rootView;
  }

}
