/*
 * Checks that two MobVistaUser objects with the same age and no other fields set are equal and
 * hash alike, so a HashSet keeps one, and that setting custom on one makes them differ.
 */
package com.mobvista.msdk;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class MobVistaUserTest {
    @Test
    public void usersWithUnsetFieldsCompareAndHash() {
        MobVistaUser a = new MobVistaUser();
        a.setAge(30);
        MobVistaUser b = new MobVistaUser();
        b.setAge(30);
        Set<MobVistaUser> users = new HashSet<>();
        users.add(a);
        users.add(b);
        assertEquals(1, users.size());
        b.setCustom("x");
        assertNotEquals(a, b);
    }
}
