/*
 * Maps module aliases to action classes and creates each action only once. At construction, every
 * class name in the app_actions resource array is loaded, and each class annotated with
 * ActionAlias is registered under its alias. getAction creates an instance by reflection on the
 * first request for a name and caches it under that name.
 */
package cn.brivovia.gamemanagerhd.action;

import android.content.Context;

import cn.brivovia.gamemanagerhd.R;

import java.util.Hashtable;

public class ActionFactory {

    private Hashtable<String, String> pageClassNames;
    private Hashtable<String, AbstractAction> actionCache;

    public ActionFactory(Context ctx) {
        String[] actionNames = ctx.getResources().getStringArray(R.array.app_actions);
        registerActions(actionNames);
    }

    private void registerActions(String[] actions) {
        pageClassNames = new Hashtable<String, String>(actions.length);
        actionCache = new Hashtable<String, AbstractAction>(actions.length);
        for (String action : actions) {
            registerClass(action);
        }
    }

    private void registerClass(String className) {
        try {
            // A name that fails to load is skipped without any error, so its alias stays
            // unregistered.
            Class<?> clazz = Class.forName(className);
            ActionAlias alias = clazz.getAnnotation(ActionAlias.class);
            if (alias != null) {
                String aliasName = alias.alias();
                if (aliasName != null) {
                    // A later class with the same alias replaces the earlier mapping.
                    pageClassNames.put(aliasName, className);
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        }
    }

    public AbstractAction getAction(String name) {
        AbstractAction act = actionCache.get(name);
        if (act == null) {
            act = createAction(name);
            if (act != null) {
                // Failed creations are not cached, so an unregistered name is looked up again on
                // every call.
                actionCache.put(name, act);
            }
        }
        return act;
    }

    private AbstractAction createAction(String name) {
        AbstractAction action = null;
        if (name != null && name.length() != 0) {
            String pageClass = pageClassNames.get(name);
            if (pageClass != null) {
                try {
                    Class<?> clazz = Class.forName(pageClass);
                    // The class needs an accessible no-argument constructor. A class that is not
                    // an AbstractAction fails the cast and, like any other failure, gives null.
                    action = (AbstractAction) clazz.newInstance();
                } catch (ClassNotFoundException e) {
                } catch (InstantiationException e) {
                } catch (Exception e) {
                }
            }
        }

        return action;
    }

}
