/*
 * Adapts a ListView so that a data source supplies the row count and each row's cell, and an
 * optional delegate supplies row heights, a hook before display and the selection flow. The
 * adapter only ever asks for section 0. While getView asks the data source for a cell, the
 * recycled row view sits in reusableCell so dequeueReusableCellWithIdentifier can hand it back,
 * and it is cleared right after. Cells made by cellWithIdentifier carry their identifier as the
 * view tag, which is what dequeue compares.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list whose rows come from a data source and whose heights and selection a delegate decides.
 */
public class TableView extends ListView {
    public interface DataSource {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer row);
    }

    public interface Delegate {
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer row);

        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer row);

        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer row);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer row);
    }

    private DataSource dataSource;
    private Delegate delegate;
    private View reusableCell;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // No data source means an empty list, so getView is not reached without one.
            return dataSource == null ? 0 : dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Exposed only for the length of the data source call. Dequeue also clears it, so a
            // recycled view is handed out at most once per row.
            reusableCell = convertView;
            ViewGroup cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
            reusableCell = null;
            // Heights are rounded to whole pixels, so 44.6 becomes 45. Without a delegate the row
            // wraps its content.
            int height = delegate == null ? AbsListView.LayoutParams.WRAP_CONTENT
                    : Math.round(delegate.tableViewHeightForRowAtIndexPath(TableView.this, position));
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            if (delegate != null) {
                delegate.tableViewWillDisplayCell(TableView.this, cell, position);
            }
            return cell;
        }
    };

    public TableView(Context context) {
        super(context);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate == null) {
                    return;
                }
                // The delegate may move the selection to another row, or cancel it by returning
                // null.
                Integer row = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                if (row != null) {
                    delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
                }
            }
        });
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // Reloads so the new source's row count shows at once. Setting a delegate does not reload,
        // so its heights apply as rows are next built.
        reloadData();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void reloadData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The cell the list offers for reuse while a row is asked for, if it has that identifier.
     */
    public ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
        View cell = reusableCell;
        reusableCell = null;
        // A cell with another tag, or one that is not a ViewGroup, gives null, and the caller must
        // build a new cell.
        return cell instanceof ViewGroup && identifier.equals(cell.getTag()) ? (ViewGroup) cell : null;
    }

    /**
     * A new, empty cell.
     */
    public ViewGroup cellWithIdentifier(String identifier) {
        RelativeLayout cell = new RelativeLayout(getContext());
        cell.setTag(identifier);
        return cell;
    }
}
