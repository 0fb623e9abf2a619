package com.bramelin.reader.lib.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTagTest {

	@Test
	public void emptyNamesBecomeNullAndVisibilityReachesEveryTag() {
		GroupTag group = new GroupTag();
		group.setName("");
		group.setId("");
		assertNull(group.getName());
		assertNull(group.getId());

		Tag a = new Tag();
		Tag b = new Tag();
		group.getTags().add(a);
		group.getTags().add(b);
		group.setAllTagsVisibility(true);
		assertTrue(a.isVisibility() && b.isVisibility());
		group.setAllTagsVisibility(false);
		assertFalse(a.isVisibility() || b.isVisibility());
	}
}
