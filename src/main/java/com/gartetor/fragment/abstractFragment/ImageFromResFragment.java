/*
 * Base for a fragment that shows a drawable as the background of a layout supplied by the
 * subclass. newInstance stores the drawable id and a name in the arguments. onCreate reads them
 * back into fields, and onCreateView applies the drawable and sends clicks on the whole view to
 * the subclass's onClick.
 */
package com.gartetor.fragment.abstractFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page that shows one drawable as the background of its layout; a tap goes to onClick.
 */
public abstract class ImageFromResFragment extends Fragment implements View.OnClickListener {

	private static final String RES_ID = "resId";
	private static final String NAME = "name";

	protected String name;
	private int resId;

	/**
	 * Takes an already built subclass instance, so the caller gets its own type back.
	 */
	public static <T extends ImageFromResFragment> T newInstance(T frag, int resId, String name) {
		Bundle args = new Bundle();
		args.putInt(RES_ID, resId);
		args.putString(NAME, name);
		frag.setArguments(args);
		return frag;
	}

	protected abstract int getResourceLayout();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must have been set through newInstance; without them getArguments returns
		// null and this line throws.
		resId = getArguments().getInt(RES_ID);
		name = getArguments().getString(NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getResourceLayout(), container, false);
		view.setBackgroundResource(resId);
		view.setOnClickListener(this);
		return view;
	}
}
