package com.beltenex.baby.babyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.stubserver.StubServers;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J11 profile sync: each test method is a fresh install of the app (Robolectric gives each its own
 * application and storage) against the same stand-in servers. The first device adds a baby; the
 * second signs in with the same account and gets it from the profile and data services.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondDeviceTest {

    private static final String EMAIL = "both@example.com";
    private static StubServers servers;

    @Before
    public void pointAppAtServers() {
        servers = ProfileSteps.servers();
    }

    @Test
    public void a_firstDeviceAddsABaby() {
        MasterActivity home = BabyProfilesTest.homeWithFirstBaby(servers, EMAIL, "Nora");
        assertEquals("Nora", BabyProfilesTest.header(home));
    }

    @Test
    public void b_secondDeviceSignsInAndGetsTheBaby() {
        Activity next = ProfileSteps.signIn(servers, EMAIL, "secret1");
        AppHost.run(1000);
        assertTrue(AppHost.screen(next), next instanceof MasterActivity);
        List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(next);
        assertEquals(1, babies.size());
        Babies first = babies.get(0);
        assertEquals("Nora", first.getScreenName());
        String dependent = servers.accounts.account(EMAIL).persons.keySet().iterator().next();
        assertEquals(dependent, first.getDependentId());
        assertEquals(1, servers.accounts.account(EMAIL).persons.size());
        // the same record as on the first device: the server's id is kept
        String userId = servers.accounts.account(EMAIL).userId;
        String recordId = null;
        for (java.util.Map<String, Object> record : servers.papix.records(userId, userId)) {
            if ("babyprofile".equals(record.get("Type"))) {
                recordId = (String) record.get("_id");
            }
        }
        assertEquals(recordId, first.getGuid());
    }
}
