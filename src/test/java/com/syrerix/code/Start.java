/*
 * A main method runs the nested Robolectric test Screen through JUnitCore, prints any failure
 * traces and exits with 0 or 1. Screen.launch walks the login window's view tree depth-first and
 * prints each text view.
 */
package com.syrerix.code;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.IptvService;

/**
 * The start command: the service's stand-in up, LoginActivity launched under Robolectric (the app's host here)
 * and what its screen shows printed; with -Dcode=C the code is entered and sent, and the answer printed.
 */
public class Start
{
    public static void main(String[] args)
    {
        // The service is started before the activity so the login request has a server to reach.
        IptvService.start();
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        // The exit status carries the test result to the shell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen
    {
        @Test
        public void launch()
        {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            print(login.getWindow().getDecorView());
            String code = System.getProperty("code", "");
            if (!code.isEmpty())
            {
                System.out.println("-- entering " + code + " and pressing Login");
                login.codeView.setText(code);
                login.findViewById(R.id.login_button).performClick();
                // The stub service always answers login with an error naming the code, so the wait
                // ends once the status no longer starts with "Connecting".
                AppTest.waitFor(() -> !login.statusView.getText().toString().startsWith("Connecting"));
                print(login.getWindow().getDecorView());
            }
        }

        private static void print(View view)
        {
            if (view instanceof TextView text)
            {
                // An empty field with a hint prints the hint in parentheses; views that are
                // neither text views nor groups print nothing.
                boolean hint = (text.getText().length() == 0) && (text.getHint() != null);
                String shown = hint ? "(" + text.getHint() + ")" : text.getText().toString();
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            } else if (view instanceof ViewGroup group)
            {
                for (int i = 0; i < group.getChildCount(); i++)
                {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
