package com.garsavex.activities.extras;

import com.garsavex.AppTest;
import com.garsavex.database.DBHelperFactory;

import org.junit.After;
import org.junit.Before;

/**
 * The database helpers live in a static map across tests, each holding the files of the test that
 * made it: every test here starts and ends without them, so the guides it downloads stay its own.
 */
abstract class ExtrasTest extends AppTest {

    @Before
    @After
    public void forgetDatabaseHelpers() {
        DBHelperFactory.removeHelpers();
    }
}
