/*
 * Binds annotated fields and their event handlers by reflection each time setContentView(int)
 * runs. bindViews walks from the runtime class up to, but not including, FinalActivity, so fields
 * declared in intermediate subclasses are bound too. Each @SetView field receives the result of
 * findViewById. For each non-empty method name, a ViewListener looks up the named public method
 * once and invokes it for every event.
 */
package com.jalnedex.nox.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.jalnedex.nox.android.afinal.annotation.view.SetView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * setContentView之后绑定本类及父类中所有带@SetView的字段。
 */
public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super so the layout's views exist. Only this overload binds.
		bindViews();
	}

	private void bindViews() {
		try {
			// getClass() is FinalActivity or a subclass of it, so the walk always ends at
			// FinalActivity.
			for (Class<?> c = getClass(); c != FinalActivity.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					SetView setView = field.getAnnotation(SetView.class);
					if (setView == null) {
						continue;
					}
					View view = findViewById(setView.id());
					field.setAccessible(true);
					// The field is assigned even when the view is null, which clears any earlier
					// value.
					field.set(this, view);
					if (!setView.click().equals("") && view != null) {
						// A misspelled or non-public method name throws at binding time, inside
						// setContentView, not when the view is clicked.
						view.setOnClickListener(new ViewListener(setView.click(), View.class));
					}
					// instanceof is false for null, so a missing view skips both item listeners.
					if (!setView.itemClick().equals("") && view instanceof AdapterView) {
						((AdapterView<?>) view).setOnItemClickListener(new ViewListener(setView.itemClick(),
								AdapterView.class, View.class, int.class, long.class));
					}
					if (!setView.itemLongClick().equals("") && view instanceof AdapterView) {
						((AdapterView<?>) view).setOnItemLongClickListener(new ViewListener(setView.itemLongClick(),
								AdapterView.class, View.class, int.class, long.class));
					}
				}
			}
		} catch (Exception e) {
			// Any reflection failure aborts the binding at the field where it happened.
			throw new RuntimeException(e);
		}
	}

	/** 把控件事件转给Activity里按名字找到的public方法 */
	private class ViewListener implements View.OnClickListener, AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {
		private final Method method;

		ViewListener(String name, Class<?>... types) throws NoSuchMethodException {
			// getMethod finds only public methods, including inherited ones, with exactly these
			// parameter types. For example, an item handler must be (AdapterView, View, int,
			// long).
			method = FinalActivity.this.getClass().getMethod(name, types);
		}

		public void onClick(View v) {
			invoke(v);
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			invoke(parent, v, position, id);
		}

		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			invoke(parent, v, position, id);
			return true;
		}

		private void invoke(Object... args) {
			try {
				// An exception thrown by the target method is wrapped and rethrown on the UI
				// thread.
				method.invoke(FinalActivity.this, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
