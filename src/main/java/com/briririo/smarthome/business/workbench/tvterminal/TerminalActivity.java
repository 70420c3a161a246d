/*
 * Screen that lists the terminals held in UserSession and deletes one when the adapter asks.
 * initToolbar sets up the toolbar and binds the RecyclerView, and initData then builds a
 * TerminalAdapter over the session's list with this activity as its delete listener. initData uses
 * terminalView, so initToolbar must run before it. A delete request shows a loading indicator and
 * posts the terminal id with the cached token. A result code of "0" removes the entry from the
 * shared list, stores the list back in the session and refreshes the adapter; any other outcome
 * shows an error dialog.
 */
package com.briririo.smarthome.business.workbench.tvterminal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.UserSession;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.model.TerminalInfo;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.PostRequest;

import java.util.List;

public class TerminalActivity extends BaseActivity implements TerminalAdapter.OnDeleteListener {
    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView terminalView;
    private TerminalAdapter adapter;
    /**
     * The same list instance is given to the adapter, so removals made here become visible once
     * notifyDataSetChanged is called.
     */
    private List<TerminalInfo> terminals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findView(R.id.tb_common_toolbar);
        titleView = (TextView)findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.mainMenuTerminalTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        // The list view is bound here rather than in initViews, and initData depends on it being
        // non-null.
        terminalView = (RecyclerView)findView(R.id.tv_terminal_list);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void initData() {
        // The session list is used directly, not copied, so removeTerminal mutates the session's
        // list before writing it back.
        terminals = UserSession.getTerminalList();
        adapter = new TerminalAdapter(this, terminals);
        adapter.setDeleteListener(this);
        ViseLog.e(terminals);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        terminalView.setLayoutManager(layoutManager);
        terminalView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends the id to the delete path and sends the token stored under "mcache_token" as a
     * header. Both the success and failure callbacks call hideLoading2, balancing the showLoading2
     * in onDeleteRequested.
     */
    private void deleteTerminal(final String terminalId) {
        ((PostRequest)ViseHttp.POST("/api/authUser/deleteTerminal/" + terminalId).tag("")
                .addHeader("token", (String) MemoryCache.getInstance().get("mcache_token")))
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult data) {
                        hideLoading2();
                        // Only the code "0" counts as success. Any other code, even when the
                        // request itself succeeded, shows the server's message instead.
                        if ("0".equals(data.getCode())) {
                            removeTerminal(terminalId);
                        } else {
                            showErrorDialog(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showErrorDialog(errMsg);
                    }
                });
    }

    @Override
    public void onDeleteRequested(final String terminalId) {
        showLoading2();
        deleteTerminal(terminalId);
    }

    /**
     * Removes the first terminal whose pid equals the id. The break is required, because
     * continuing the for-each loop after remove would throw ConcurrentModificationException. If no
     * pid matches, the list is unchanged but is still saved and refreshed.
     */
    private void removeTerminal(String terminalId) {
        for (TerminalInfo terminal : terminals) {
            if (terminal.getPid().equals(terminalId)) {
                terminals.remove(terminal);
                break;
            }
        }
        UserSession.setTerminalList(terminals);
        adapter.notifyDataSetChanged();
    }

    private void showErrorDialog(String errMsg) {
        // The dialog is only shown while the activity is resumed; otherwise the error message is
        // dropped without being displayed.
        if (resumed) {
            final OkDialog dialog = new OkDialog(TerminalActivity.this, errMsg, getString(R.string.commonOkBtnLabel));
            // With cancel disabled, back or an outside tap cannot close the dialog; only the OK
            // button dismisses it.
            dialog.setCancelable(false);
            dialog.setListener(new OkDialog.OkDialogListener() {
                @Override
                public void onButtonClick(int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
