/*
 * Each subclass must return a string resource ID that names it.
 */
package com.dd.catablackcardriver.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
	abstract public int getNameID();
}
