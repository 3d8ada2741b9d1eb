/*
 * Lists each entry of TITLES as a text tile in a RecyclerView grid. Tapping a tile whose position
 * has a SECTIONS entry starts that activity, and any later tile runs GoogleplayLink.
 */
package com.privibex.populer.nolemot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's sections, the three audio players and the Google Play link.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The two arrays are matched by index, so TITLES[i] must title SECTIONS[i]. With 3 sections
     * and 4 titles, positions 0 to 2 start activities and position 3 runs GoogleplayLink.
     */
    static final Class<?>[] SECTIONS = {Audioplayer_1606226918_6f50de9d9d.class,
            Audioplayer_1606228355_bb642b0b50.class, Audioplayer_1606252430_49ac145bef.class};
    static final int[] TITLES = {R.string.Audioplayer_1606226918_6f50de9d9d_title,
            R.string.Audioplayer_1606228355_bb642b0b50_title,
            R.string.Audioplayer_1606252430_49ac145bef_title,
            R.string.Googleplay_1606324856_1b4734dda7_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The root view of simple_list_item_1 is a TextView, which the cast in
                // onBindViewHolder relies on.
                View tile = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // The empty body subclasses ViewHolder, which is abstract.
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                // A new listener is set at each bind, capturing that bind's position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position < SECTIONS.length) {
                            startActivity(new Intent(MainActivity.this, SECTIONS[position]));
                        } else {
                            new GoogleplayLink().runIntent(MainActivity.this);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from TITLES, so a title added without a section becomes another
                // link tile.
                return TITLES.length;
            }
        });
    }
}
