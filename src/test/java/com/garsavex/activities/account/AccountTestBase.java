package com.garsavex.activities.account;

import com.garsavex.network.ApiServerTestBase;

import org.junit.After;
import org.junit.Before;

/** The account tests: each test runs in a new process of the app. */
abstract class AccountTestBase extends ApiServerTestBase {

    @Before
    public void newProcess() throws Exception {
        AccountFlow.newProcess(context);
    }

    @After
    public void endProcess() throws Exception {
        AccountFlow.endProcess();
    }
}
