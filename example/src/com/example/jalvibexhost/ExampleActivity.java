/*
 * Exercises the public SDK calls once when the screen is created. It sets the user's email and a
 * plan attribute, records an event with an item count, a log line and a trace value, then files a
 * High-severity report.
 */
package com.example.jalvibexhost;

import android.app.Activity;
import android.os.Bundle;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.data.IssueSeverity;

import java.util.HashMap;

/**
 * The example's screen: it names the user, records what happens and reports a bug.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Jalvibex.setEmail("user@example.com");
        Jalvibex.setAttribute("plan", "trial");
        HashMap<String, Object> details = new HashMap<>();
        details.put("items", 3);
        Jalvibex.event("cart_opened", details);
        Jalvibex.log("Cart shown");
        Jalvibex.trace("cart_size", 3);
        Jalvibex.upload("Cart total is wrong", "Three items, total shows two.", IssueSeverity.High);
    }
}
