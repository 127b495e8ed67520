/*
 * Shows and edits a child's weekly schedule stored in Firebase under schedules/parent/kid/day,
 * where each booked hour of a day is a child key "0" to "23" holding 1. Selecting a day button
 * highlights it, sets the day field and attaches a value listener that regroups that day's booked
 * hours into Period rows in a two-column grid. Two 12-hour pickers with am/pm toggles build a
 * range, which Start_adding converts to 24-hour values and Add_to_firebase writes hour by hour;
 * the open listener then refreshes the grid. The parent and kid ids live in the static USER_DATA
 * and must be set before any day is selected.
 */
package com.alleria.kidscare.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.adapters.PeriodAdapter;
import com.alleria.kidscare.configurations.Period;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduleActivity extends AppCompatActivity {

    /**
     * Name and image URL taken from the launching intent; they stay null when the intent has no
     * "name" extra.
     */
    private String child_name, image;

    private TextView kid_name;
    private CircleImageView kid_image;
    private ProgressBar loading;

    private Button sun, mon, tue, wed, thu, fri, sat, insert;

    private RecyclerView recyclerView;
    private ArrayList<Period> periods;
    private PeriodAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Holds the most recently created instance until it is destroyed, so other classes can reach
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    public static ScheduleActivity scheduleActivity;

    private TextView start_h, start_ampm, end_h, end_ampm;
    private ImageView start_up, start_down, end_up, end_down;

    /**
     * start_12 and end_12 are the hours shown in the pickers, kept between 1 and 12; start_24 and
     * end_24 are filled by Start_adding with values from 0 to 23.
     */
    private int start_12, end_12, start_24, end_24;
    /**
     * Text of the selected day button, used as the database child key for both reading and
     * writing.
     */
    private String day;
    /**
     * The node and listener currently being watched, kept so the listener can be removed when the
     * day changes or the activity is destroyed.
     */
    private DatabaseReference dayRef;
    private ValueEventListener dayListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);

        scheduleActivity = this;

        kid_name = findViewById(R.id.name);
        kid_image = findViewById(R.id.image);

        loading = findViewById(R.id.loading);

        sun = findViewById(R.id.sun);
        mon = findViewById(R.id.mon);
        tue = findViewById(R.id.tue);
        wed = findViewById(R.id.wed);
        thu = findViewById(R.id.thu);
        fri = findViewById(R.id.fri);
        sat = findViewById(R.id.sat);
        insert = findViewById(R.id.insert);

        recyclerView = findViewById(R.id.recylerView);

        start_h = findViewById(R.id.start_h);
        start_ampm = findViewById(R.id.start_ampm);
        end_h = findViewById(R.id.end_h);
        end_ampm = findViewById(R.id.end_ampm);

        start_up = findViewById(R.id.start_up);
        start_down = findViewById(R.id.start_down);
        end_up = findViewById(R.id.end_up);
        end_down = findViewById(R.id.end_down);

        // The pickers start from the numbers the layout shows, so that text must parse as an
        // integer or parseInt throws.
        start_12 = Integer.parseInt(start_h.getText().toString());
        end_12 = Integer.parseInt(end_h.getText().toString());

        periods = new ArrayList<>();

        // reset_buttons_color and the listener later replace both this list and this adapter
        // rather than editing them.
        adapter = new PeriodAdapter(this, periods);
        layoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Start_adding();
            }
        });

        sun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        mon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        tue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        wed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        thu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        fri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });
        sat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_buttons_color((Button) view);
            }
        });

        start_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start_increase();
            }
        });
        start_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start_decrease();
            }
        });
        end_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                end_increase();
            }
        });
        end_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                end_decrease();
            }
        });

        // Ids come from the intent only when it carries "name"; otherwise the query below uses
        // whatever USER_DATA already holds.
        if (getIntent().hasExtra("name")) {
            USER_DATA.parent_id = getIntent().getStringExtra("parent");
            USER_DATA.kid_id = getIntent().getStringExtra("id");
            child_name = getIntent().getStringExtra("name");
            image = getIntent().getStringExtra("image");

            kid_name.setText(child_name);
            // The kid icon is shown until the image URL loads.
            Picasso.get().load(image).placeholder(R.drawable.ic_boy).into(kid_image);
        }


        loading.setVisibility(View.INVISIBLE);


        // "EE" with the English locale yields abbreviations such as "Sun", lowercased to "sun",
        // which picks today's button. Selecting it also starts the first database read, so this
        // must come after the ids are set above.
        Date date = Calendar.getInstance().getTime();
        String day_name = new SimpleDateFormat("EE", Locale.ENGLISH).format(date.getTime()).toLowerCase();

        if (day_name.equals("sun")) {
            reset_buttons_color(sun);
        } else if (day_name.equals("mon")) {
            reset_buttons_color(mon);
        } else if (day_name.equals("tue")) {
            reset_buttons_color(tue);
        } else if (day_name.equals("wed")) {
            reset_buttons_color(wed);
        } else if (day_name.equals("thu")) {
            reset_buttons_color(thu);
        } else if (day_name.equals("fri")) {
            reset_buttons_color(fri);
        } else if (day_name.equals("sat")) {
            reset_buttons_color(sat);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops live database updates so the callback no longer touches this activity's views.
        if (dayListener != null) dayRef.removeEventListener(dayListener);
        // Clears the static only when it still points here, so a newer instance that has already
        // replaced it stays reachable.
        if (scheduleActivity == this) scheduleActivity = null;
    }

    /**
     * Flips the start label; any text other than "am" becomes "am". Its View argument matches a
     * click handler's signature.
     */
    public void start_am_pm(View view) {
        if (start_ampm.getText().toString().equals("am"))
            start_ampm.setText("pm");
        else
            start_ampm.setText("am");
    }

    public void end_am_pm(View view) {
        if (end_ampm.getText().toString().equals("am"))
            end_ampm.setText("pm");
        else
            end_ampm.setText("am");
    }

    /**
     * Wraps around: 12 goes to 1, and any other hour rises by one; the label is updated with the
     * field.
     */
    private void start_increase() {

        if (start_12 < 12) {
            start_12++;
            start_h.setText(start_12 + "");
        } else if (start_12 == 12) {
            start_12 = 1;
            start_h.setText(start_12 + "");
        }
    }

    /**
     * Wraps the other way: 1 goes to 12, and any other hour drops by one.
     */
    private void start_decrease() {
        if (start_12 > 1) {
            start_12--;
            start_h.setText(start_12 + "");
        } else if (start_12 == 1) {
            start_12 = 12;
            start_h.setText(start_12 + "");
        }
    }

    /**
     * Same wrap as start_increase, applied to the end picker.
     */
    private void end_increase() {
        if (end_12 < 12) {
            end_12++;
            end_h.setText(end_12 + "");
        } else if (end_12 == 12) {
            end_12 = 1;
            end_h.setText(end_12 + "");
        }
    }

    /**
     * Same wrap as start_decrease, applied to the end picker.
     */
    private void end_decrease() {
        if (end_12 > 1) {
            end_12--;
            end_h.setText(end_12 + "");
        } else if (end_12 == 1) {
            end_12 = 12;
            end_h.setText(end_12 + "");
        }
    }

    /**
     * Paints all seven day buttons the dark colour and then the chosen one the accent colour, so
     * exactly one looks selected.
     */
    private void reset_buttons_color(Button button) {
        sun.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        mon.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        tue.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        wed.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        thu.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        fri.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));
        sat.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorPrimaryDark));

        button.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorAccent));

        insert.setText("add to " + button.getText().toString());
        // The button text becomes the key under schedules/parent/kid, so reads and writes depend
        // on the label exactly as it is displayed.
        day = button.getText().toString();

        // A fresh empty list and adapter clear the previous day's rows before the new day's data
        // arrives.
        periods = new ArrayList<>();
        adapter = new PeriodAdapter(this, periods);
        recyclerView.setAdapter(adapter);


        get_schedules(day);

    }

    /**
     * Converts both pickers to 24-hour form: 12 am gives 0, 12 pm gives 12, and other pm hours
     * gain 12, so 3 pm gives 15 while 9 am stays 9.
     */
    private void Start_adding() {

        if (start_ampm.getText().toString().equals("pm") && start_12 != 12) {
            start_24 = start_12 + 12;
        } else if (start_ampm.getText().toString().equals("pm") && start_12 == 12) {
            start_24 = start_12;
        } else {
            start_24 = start_12;
            if (start_24 == 12) {
                start_24 = 0;
            }
        }

        if (end_ampm.getText().toString().equals("pm") && end_12 != 12) {
            end_24 = end_12 + 12;
        } else if (end_ampm.getText().toString().equals("pm") && end_12 == 12) {
            end_24 = end_12;
        } else {
            end_24 = end_12;
            if (end_24 == 12) {
                end_24 = 0;
            }
        }

        // an end of 0 means midnight, so it closes any later start
        if (start_24 < end_24 || (start_24 > end_24 && end_24 == 0)) {
            // For example, 10 pm to 12 am gives 22 and 0, which the midnight case accepts; 3 pm to
            // 3 pm gives 15 and 15 and is refused.
            Add_to_firebase(start_24, end_24);
            Toast.makeText(getApplicationContext(), start_24 + " - " + end_24, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Invalid time interval !!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes one key per hour from from up to but not including to, so a range of 13 to 15 marks
     * "13" and "14".
     */
    private void Add_to_firebase(int from, int to) {
        Map map = new HashMap();

        // An end of midnight stands for hour 24, so 22 to 0 marks "22" and "23".
        if (to == 0)
            to = 24;

        for (int i = from; i < to; i++) {
            map.put(i + "", 1);
        }

        loading.setVisibility(View.VISIBLE);

        // updateChildren sets only the listed hours and leaves the day's other booked hours in
        // place; the live listener then redraws the grid.
        FirebaseDatabase.getInstance().getReference().child("schedules").child(USER_DATA.parent_id)
                .child(USER_DATA.kid_id).child(day).updateChildren(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The completion listener hides the spinner on both success and failure;
                        // the failure listener also shows the error message.
                        loading.setVisibility(View.INVISIBLE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        loading.setVisibility(View.INVISIBLE);
                        Toast.makeText(ScheduleActivity.this, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Keeps a single live listener on the chosen day: the old one is removed before the new
     * reference replaces dayRef.
     */
    private void get_schedules(final String day) {
        loading.setVisibility(View.VISIBLE);

        if (dayListener != null) dayRef.removeEventListener(dayListener);
        dayRef = FirebaseDatabase.getInstance().getReference().child("schedules").child(USER_DATA.parent_id)
                .child(USER_DATA.kid_id).child(day);
        dayListener = dayRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        loading.setVisibility(View.INVISIBLE);
                        // When the day has no node, nothing is redrawn and the list keeps what it
                        // already showed.
                        if (dataSnapshot.exists()) {
                            periods = new ArrayList<>();
                            adapter = new PeriodAdapter(ScheduleActivity.this, periods);
                            recyclerView.setAdapter(adapter);

                            // merge consecutive booked hours into one period
                            for (int i = 0; i < 24; i++) {
                                // Each pass starts a Period with start and end at 0. After a run,
                                // the for loop's own increment skips the first free hour, which
                                // the while has already found unbooked.
                                Period period = new Period(0, 0, day);
                                // A run counts consecutive hours whose value reads "1"; for
                                // example, booked hours 8, 9 and 14 give periods 8 to 10 and 14 to
                                // 15.
                                if (dataSnapshot.hasChild(i + "") && dataSnapshot.child(i + "").getValue().toString().equals("1")) {

                                    period.setStart(i);
                                    while (dataSnapshot.hasChild(i + "") && dataSnapshot.child(i + "").getValue().toString().equals("1")) {
                                        i++;
                                    }
                                    // A run lasting through hour 23 leaves i at 24, and the end
                                    // then stays 0, the value used for midnight.
                                    if (i != 24)
                                        period.setEnd(i);


                                    // contains relies on Period's equals to skip a repeated
                                    // period.
                                    if (!periods.contains(period)) {
                                        periods.add(period);
                                    }
                                }
                                adapter.notifyDataSetChanged();

                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        loading.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }


}
