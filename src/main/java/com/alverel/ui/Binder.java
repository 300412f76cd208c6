package com.alverel.ui;

import android.view.View;
import android.widget.TextView;

import com.alverel.json.JSONModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assigns @Binding views and @OnClick listeners to a target's fields, and remembers the bound
 * views that have a format so bindData can fill them from a model.
 */
public class Binder {

    private static final Pattern KEY_PATH = Pattern.compile("\\{\\{([\\w.]+)\\}\\}");

    private ArrayList<TextView> formatViews = new ArrayList<>();
    private ArrayList<String> formats = new ArrayList<>();

    public void bindView(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    Binding binding = field.getAnnotation(Binding.class);
                    if (binding != null) {
                        View view = findView(root, binding.id(), binding.tag());
                        // A field of another type (e.g. a listener that is also @OnClick) is not assigned.
                        if (field.getType().isInstance(view)) {
                            field.setAccessible(true);
                            field.set(target, view);
                        }
                        if (binding.format().length() > 0 && view instanceof TextView) {
                            formatViews.add((TextView) view);
                            formats.add(binding.format());
                        }
                    }
                    OnClick onClick = field.getAnnotation(OnClick.class);
                    if (onClick != null) {
                        View view = findView(root, onClick.id(), onClick.tag());
                        field.setAccessible(true);
                        Object listener = field.get(target);
                        if (view != null && listener instanceof View.OnClickListener) {
                            view.setOnClickListener((View.OnClickListener) listener);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private View findView(View root, int id, String tag) {
        if (id != -1) {
            return root.findViewById(id);
        }
        return tag.length() > 0 ? root.findViewWithTag(tag) : null;
    }

    /**
     * Each {{key.path}} of a format is replaced by the model's value at that path; a missing
     * value renders as empty text.
     */
    public void bindData(JSONModel model) {
        for (int i = 0; i < formatViews.size(); i++) {
            Matcher m = KEY_PATH.matcher(formats.get(i));
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                String value = model.getKeyPath(m.group(1), String.class);
                m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
            }
            m.appendTail(text);
            formatViews.get(i).setText(text);
        }
    }
}
