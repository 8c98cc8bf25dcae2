package com.garsavex.activities.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garsavex.activities.extras.Views.dialogTexts;
import static com.garsavex.activities.extras.Views.laidOut;
import static com.garsavex.activities.extras.Views.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.tickets.AddTicketsActivity;
import com.garsavex.activities.tickets.TicketGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Tickets as a user adds them: the gallery's add button opens the add screen, the order number and
 * code fetch the order's ticket drafts from the replacement server (retrying while it is still
 * processing), names and dates complete the drafts and saving puts the tickets in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends ExtrasTest {

    private ActivityController<TicketGalleryActivity> openGallery() {
        return Robolectric.buildActivity(TicketGalleryActivity.class, TicketGalleryActivity.newIntent(context)).setup();
    }

    private AddTicketsActivity openAddTickets(TicketGalleryActivity gallery) {
        shadowOf(gallery).clickMenuItem(R.id.action_add_ticket);
        Intent add = nextStarted(gallery, AddTicketsActivity.class);
        return Robolectric.buildActivity(AddTicketsActivity.class, add).setup().get();
    }

    private static void send(AddTicketsActivity add, String orderNumber, String code) {
        ((EditText) add.findViewById(R.id.order_number)).setText(orderNumber);
        ((EditText) add.findViewById(R.id.confirmation_code)).setText(code);
        add.findViewById(R.id.action_send).performClick();
    }

    @Test
    public void ticketsOfAnOrderAreFetchedCompletedAndShownInTheGallery() throws Exception {
        // The guide's tickets chapter opens the gallery.
        GuideStartActivity start = openGuideByFreePreview(1003);
        tap(start.getWindow().getDecorView(), "Tickets");
        ActivityController<TicketGalleryActivity> gallery = Robolectric.buildActivity(TicketGalleryActivity.class,
                nextStarted(start, TicketGalleryActivity.class)).setup();
        assertTrue(waitFor(() -> gallery.get().findViewById(R.id.empty_message).getVisibility() == View.VISIBLE));
        AddTicketsActivity add = openAddTickets(gallery.get());

        send(add, "ORD-1001", "4711");
        RecyclerView drafts = add.findViewById(R.id.recycler_view);
        waitUntil(() -> drafts.getVisibility() == View.VISIBLE);
        // The intro row, then one draft per ticket of the order.
        laidOut(drafts);
        assertEquals(3, drafts.getChildCount());
        TextView save = add.findViewById(R.id.action_send);
        assertEquals(add.getString(R.string.action_save), save.getText().toString());
        assertFalse(save.isEnabled());

        String[][] names = {{"Anna", "Berger"}, {"Karl", "Berger"}};
        for (int i = 0; i < 2; i++) {
            View row = laidOut(drafts).getChildAt(i + 1);
            ((EditText) row.findViewById(R.id.name)).setText(names[i][0]);
            ((EditText) row.findViewById(R.id.last_name)).setText(names[i][1]);
        }
        // The first draft's start date is given to the drafts without one.
        laidOut(drafts).getChildAt(1).findViewById(R.id.start_date).performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(save::isEnabled));

        save.performClick();
        waitUntil(add::isFinishing);

        gallery.pause().resume();
        RecyclerView tickets = gallery.get().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> laidOut(tickets).getChildCount() > 0));
        List<String> shown = texts(tickets.getChildAt(0));
        assertTrue(shown.toString(), shown.contains("Cathedral tower") && shown.contains("Anna Berger") && shown.contains("1001-0001"));
        assertEquals(View.GONE, gallery.get().findViewById(R.id.empty_message).getVisibility());
        assertEquals(2, TicketGalleryActivity.Companion.loadTickets().size());
    }

    @Test
    public void anOrderStillProcessingIsAskedAgainUntilItsTicketsAreReady() throws Exception {
        AddTicketsActivity add = openAddTickets(openGallery().get());
        send(add, "ORD-1002", "0815");
        // The server's message shows in a waiting dialog the user may cancel.
        assertTrue(waitFor(() -> dialogTexts().contains("Your tickets are still being prepared. Please wait a moment.")));
        RecyclerView drafts = add.findViewById(R.id.recycler_view);
        waitUntil(() -> drafts.getVisibility() == View.VISIBLE);
        laidOut(drafts);
        assertTrue(texts(drafts).contains("Palace entry"));
    }

    @Test
    public void aWrongCodeIsRefusedWithTheMessageAndNoDrafts() throws Exception {
        AddTicketsActivity add = openAddTickets(openGallery().get());
        send(add, "ORD-1001", "9999");
        assertTrue(waitFor(() -> dialogTexts().contains("The verification code does not match the order.")));
        assertEquals(View.GONE, add.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.order_number).getVisibility());
        assertEquals(add.getString(R.string.add_tickets_send), ((TextView) add.findViewById(R.id.action_send)).getText().toString());
    }
}
