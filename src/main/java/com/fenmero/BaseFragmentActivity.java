package com.fenmero;

/**
 * Base of the map screen: the same shared fields, fonts and loading dialog as BaseCompatActivity,
 * whose AppCompatActivity is a FragmentActivity.
 */
public class BaseFragmentActivity extends BaseCompatActivity {
}
