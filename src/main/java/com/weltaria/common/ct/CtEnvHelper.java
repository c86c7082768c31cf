/*
 * Binds data to Android view trees for the ct screens. A view's ct name is its resource entry
 * name, and the find helpers walk the tree comparing it, searching the enclosing list item (the
 * nearest ancestor whose tag is a Map) before the whole content view. Text may hold {{NAME}}
 * placeholders, filled by checkSpecValueEx from item data, screen data, screen parameters, user
 * properties and global parameters in that order. saveViewValueTemplate records each view's
 * original text, tag and visibility so restoreViewValueTemplate can reset a reused list row before
 * it is filled again.
 */
package com.weltaria.common.ct;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.TypeUtil;

import java.util.Map;

/**
 * 界面环境帮助类：{{NAME}} 占位符替换，按“ct名”（视图的资源id名）查找视图，视图取值/赋值
 */
public class CtEnvHelper {

	/**
	 * 替换 str 中的 {{NAME}} 占位符，依次从 列表项数据、界面数据、界面参数、用户属性、全局参数 中取值，取不到时为空串
	 * 
	 * @param cvHelper
	 *            为null且ctx是CvActivity时用其cvHelper
	 * @param urlEncode
	 *            值按URL编码（str是URL时）
	 */
	public static String checkSpecValueEx(Context ctx, String str, CvHelper cvHelper, Map<String, Object> itemMap,
			boolean urlEncode) {
		// Strings without {{ are returned unchanged, null included.
		if (str == null || str.indexOf("{{") < 0) return str;
		if (cvHelper == null && ctx instanceof CvActivity) cvHelper = ((CvActivity) ctx).cvHelper;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int st = str.indexOf("{{", pos);
			if (st < 0) break;
			int ed = str.indexOf("}}", st + 2);
			// An unclosed {{ stops the scan and the rest from pos is copied literally; for example
			// "Hi {{name}}, {{x" gives "Hi Bob, {{x" when name is Bob.
			if (ed < 0) break;
			sb.append(str, pos, st);
			String val = getSpecValue(str.substring(st + 2, ed).trim(), cvHelper, itemMap);
			sb.append(urlEncode ? NetUtil.urlEncode(val) : val);
			// Scanning resumes after }}, so inserted values are never rescanned for placeholders.
			pos = ed + 2;
		}
		sb.append(str.substring(pos));
		return sb.toString();
	}

	private static String getSpecValue(String name, CvHelper cvHelper, Map<String, Object> itemMap) {
		UserApp app = UserApp.curApp();
		// Lookup order is item, screen data, screen parameters, user properties, global
		// parameters; null maps are skipped.
		Object[] maps = { itemMap, cvHelper == null ? null : cvHelper.getCurrentDataMap(),
				cvHelper == null ? null : cvHelper.paraMap, app == null ? null : app.getUserProps(),
				app == null ? null : app.getGParamMap() };
		for (Object o : maps) {
			Map<?, ?> m = (Map<?, ?>) o;
			if (m == null) continue;
			// Exact key first, then the upper-cased name, so {{uid}} matches UID when no uid key
			// exists; the first map holding the key wins even if its value is null, which gives an
			// empty string.
			String k = m.containsKey(name) ? name : (m.containsKey(name.toUpperCase()) ? name.toUpperCase() : null);
			if (k != null) {
				String v = TypeUtil.ObjectToString(m.get(k));
				return v == null ? "" : v;
			}
		}
		return "";
	}

	/**
	 * 表达式值去掉两边空格和 [[ ]]
	 */
	public static String trimExprVal(String val) {
		if (val == null) return "";
		String res = val.trim();
		// Brackets are removed only when both ends are present: "[[abc]]" gives "abc", while
		// "[[abc" stays as it is.
		if (res.startsWith("[[") && res.endsWith("]]")) res = res.substring(2, res.length() - 2).trim();
		return res;
	}

	/**
	 * 视图的“ct名”：其资源id名，无id时为null
	 */
	public static String getCtName(View view) {
		if (view == null || view.getId() == View.NO_ID) return null;
		try {
			// Ids that are not resource entries, such as generated ones, throw NotFoundException
			// and count as unnamed.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * Depth-first with the root checked before its children; returns the first match in child
	 * order, or null.
	 */
	public static View findSubviewOfCtName(View root, String name) {
		if (root == null || name == null) return null;
		if (name.equals(getCtName(root))) return root;
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View res = findSubviewOfCtName(vg.getChildAt(i), name);
				if (res != null) return res;
			}
		}
		return null;
	}

	public static View findViewOfCtName(Activity act, String name) {
		return findSubviewOfCtName(act.findViewById(android.R.id.content), name);
	}

	/**
	 * 视图所在的数据项（向上找第一个Tag为Map的视图：列表项或界面根视图）
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getItemMapOfView(View view) {
		// Walks up the parents and stops at the first parent that is not a View, which ends the
		// chain at the window root.
		for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
			if (v.getTag() instanceof Map) return (Map<String, Object>) v.getTag();
		}
		return null;
	}

	/**
	 * 查找ct名为name的视图：先在view所在的数据项（列表项）里找，再在整个界面里找
	 */
	public static View findActSubviewOfCtName(Activity act, View view, String name) {
		for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
			if (v.getTag() instanceof Map) {
				View res = findSubviewOfCtName(v, name);
				if (res != null) return res;
				// Only the nearest Map-tagged ancestor is searched; if it lacks the name, the
				// search goes to the whole screen, not to outer items.
				break;
			}
		}
		return findViewOfCtName(act, name);
	}

	/**
	 * 显示（show=1）或隐藏（show=0）界面里所有ct名为name的视图（包括各列表项里的）
	 */
	public static void ShowOrHideViewById(Activity act, View view, String name, int show) {
		// Only show == 1 makes the views visible; any other value hides them with GONE, which also
		// frees their layout space.
		showOrHideAll(act.findViewById(android.R.id.content), name, show == 1 ? View.VISIBLE : View.GONE);
	}

	private static void showOrHideAll(View root, String name, int visibility) {
		if (root == null) return;
		if (name.equals(getCtName(root))) root.setVisibility(visibility);
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				showOrHideAll(vg.getChildAt(i), name, visibility);
			}
		}
	}

	public static View findViewByTag(View view, String tag) {
		if (view == null) return null;
		// Searches from the root of the view's hierarchy, so matches can lie outside the view's
		// own subtree.
		return view.getRootView().findViewWithTag(tag);
	}

	/**
	 * Tag里的URL：去掉开头的 [NAME=VALUE] 选项，含 :// 时返回URL，否则返回null
	 */
	public static String getTagUrl(String tag) {
		if (tag == null) return null;
		String res = tag.trim();
		while (res.startsWith("[") && !res.startsWith("[[")) {
			int po = res.indexOf(']');
			if (po < 0) break;
			res = res.substring(po + 1).trim();
		}
		// indexOf must be above 0, so at least one scheme character has to precede ://.
		return res.indexOf("://") > 0 ? res : null;
	}

	/**
	 * Tag里的选项值：[NAME=VALUE]，没有时返回null
	 */
	public static String getTagOption(Object tag, String name) {
		if (!(tag instanceof String)) return null;
		String s = (String) tag;
		int st = s.indexOf("[" + name + "=");
		if (st < 0) return null;
		int ed = s.indexOf(']', st);
		// The value starts after "[", the name and "=" (name length plus 2) and runs to the next
		// ]; name id in "[id=7]" gives 7.
		return ed < 0 ? null : s.substring(st + name.length() + 2, ed);
	}

	/**
	 * 处理视图树：文字中的 {{NAME}} 替换为数据值，Tag为URL的视图可点击（点击交给 onTagEvents）
	 */
	public static void checkViewTextTags(Activity act, View root, View.OnClickListener onTagEvents,
			CvHelper cvHelper, Map<String, Object> itemMap) {
		if (root == null) return;
		Object tag = root.getTag();
		// Only string tags that contain a URL after their options get the shared click listener.
		if (tag instanceof String && onTagEvents != null && getTagUrl((String) tag) != null) {
			root.setOnClickListener(onTagEvents);
		}
		if (root instanceof TextView) {
			CharSequence txt = ((TextView) root).getText();
			if (txt != null && txt.toString().indexOf("{{") >= 0) {
				((TextView) root).setText(checkSpecValueEx(act, txt.toString(), cvHelper, itemMap, false));
			}
		}
		// Children of an AdapterView are not walked, so list rows are left out of this pass.
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				checkViewTextTags(act, vg.getChildAt(i), onTagEvents, cvHelper, itemMap);
			}
		}
	}

	/** 视图的原始值（文字、Tag、可见性），列表项复用时恢复 */
	static class ViewTemplate {
		CharSequence text;
		Object tag;
		int visibility;
	}

	public static void saveViewValueTemplate(Activity act, View root) {
		if (root == null) return;
		ViewTemplate t = new ViewTemplate();
		// Must run before checkViewTextTags replaces placeholders, otherwise the replaced text is
		// what gets restored.
		t.text = (root instanceof TextView) ? ((TextView) root).getText() : null;
		t.tag = root.getTag();
		t.visibility = root.getVisibility();
		root.setTag(R.id.ct_value_template, t);
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				saveViewValueTemplate(act, vg.getChildAt(i));
			}
		}
	}

	public static void restoreViewValueTemplate(Activity act, View root) {
		if (root == null) return;
		Object o = root.getTag(R.id.ct_value_template);
		// Views without a saved template, such as ones added after saving, keep their current
		// values, but their children are still visited.
		if (o instanceof ViewTemplate) {
			ViewTemplate t = (ViewTemplate) o;
			if (root instanceof TextView) ((TextView) root).setText(t.text);
			root.setTag(t.tag);
			root.setVisibility(t.visibility);
		}
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				restoreViewValueTemplate(act, vg.getChildAt(i));
			}
		}
	}

	/**
	 * 把数据值显示到视图：选择框（1/true 选中）、文字、图片、进度
	 */
	public static void setCtViewValue(Activity act, View view, String key, Object value, CvHelper cvHelper,
			Map<String, Object> map) {
		String sval = TypeUtil.ObjectToString(value);
		if (sval == null) sval = "";
		// Checked before TextView because CompoundButton extends TextView; "1" or "true" in any
		// case checks it, anything else unchecks it.
		if (view instanceof CompoundButton) {
			((CompoundButton) view).setChecked("1".equals(sval) || "true".equalsIgnoreCase(sval));
		} else if (view instanceof TextView) {
			((TextView) view).setText(sval);
		} else if (view instanceof ImageView) {
			// The image comes from the string value through CtImageHelper.
			CtImageHelper.setImageDrawable((ImageView) view, sval);
		} else if (view instanceof ProgressBar) {
			((ProgressBar) view).setProgress(TypeUtil.ObjectToInt(sval));
		}
	}
}
