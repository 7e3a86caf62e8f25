/*
 * Shows the signed-in user's published car sources as a paged list, filtered by the dates on the
 * start and end buttons, and lets the user open an entry, publish a new one or delete one. Pages
 * come from CarDal.listMyCarSource. Resume, search, a successful delete and every stop of
 * scrolling all go through initData, and the isLoading flag lets only one request be in flight at
 * a time. pageNum is raised as each request starts, so a reply that finds it back at 0 knows the
 * list was reset and fetches again. Rows are shaped by formatData, and delete taps come back from
 * the adapter through mHandler.
 */
package com.valrolor.android.com.car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class CarSourceManageList extends BaseActivity implements
        AbsListView.OnScrollListener {
    @SetView(id = R.id.listView, itemClick = "onViewItemClick")
    YListView listView;
    @SetView(id = R.id.footerMenu)
    LinearLayout footerMenu;
    @SetView(id = R.id.topTitle)
    TextView topTitle;
    @SetView(id = R.id.startBtn, click = "onViewClick")
    Button startBtn;
    @SetView(id = R.id.endBtn, click = "onViewClick")
    Button endBtn;
    @SetView(id = R.id.searchBtn, click = "onViewClick")
    Button searchBtn;
    @SetView(id = R.id.backBtn, click = "onViewClick")
    Button backBtn;
    @SetView(id = R.id.editBtn, click = "onViewClick")
    Button editBtn;

    private CommonAdapter adapter;
    /**
     * Number of pages already requested. At 0 the next request restarts the list and rebuilds the
     * adapter; it is sent as the page parameter.
     */
    int pageNum = 0;
    /**
     * True while a new request may be sent. initData clears it when it sends, and every callback
     * sets it back.
     */
    boolean isLoading = true;
    CarDal carDal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_order_list);
        carDal = new CarDal(this);
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setText("发布车源");
        topTitle.setText("车源管理");
        listView.setOnScrollListener(this);
        // 隐藏底部菜单
        footerMenu.setVisibility(View.GONE);
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        if (view.getId() == R.id.backBtn) {
            this.finish();
        }
        if (view.getId() == R.id.editBtn) {
            Intent intent = new Intent(this, CarPublishActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.startBtn) {
            commonUtil.getTime(startBtn);
        }
        if (view.getId() == R.id.endBtn) {
            commonUtil.getTime(endBtn);
        }
        if (view.getId() == R.id.searchBtn) {
            // The counter is reset before initData, so the first reply rebuilds the adapter and
            // pages again from the new date range.
            pageNum = 0;
            listView.clearData();
            initData();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
        super.onViewItemClick(adapterView, view, position, id);
        try {
            Intent intent = new Intent(this, CarSourceEditActivity.class);
            // The tapped row's "cybh" value is passed on as a string, so a missing value arrives
            // as "null". Any exception here shows a toast instead of leaving the screen.
            intent.putExtra("sourceId", listView.getItem(position).get("cybh") + "");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("未响应", false);
        }
    }

    private void initData() {
        AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
            @Override
            public void onStart() {
                super.onStart();
                listView.removeFooterView(commonUtil.loadingLayout);
                listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
                // Only for the first page is a new CommonAdapter bound to the list's data source,
                // with delete buttons shown and mHandler attached so delete taps reach this
                // activity.
                if (pageNum == 0) {
                    listView.clearData();
                    String fromAry[] = {"fromToaddress", "cphm", "xslx", "cylx",
                            "carLong", "name", "fbsj"};
                    int toAry[] = {R.id.fromToaddress, R.id.carNo, R.id.carType,
                            R.id.weight, R.id.carLong, R.id.name, R.id.time};
                    adapter = new CommonAdapter(CarSourceManageList.this,
                            R.layout.keep_list_item, fromAry, toAry,
                            listView.getDataSource());
                    adapter.hasDeleteBtn = true;
                    adapter.mHandler = mHandler;
                    listView.setDataSource(adapter);
                }
                // The counter is raised before the reply arrives. Page 0 is requested with pageNum
                // 0, and the counter reads 1 while it loads.
                pageNum++;
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // pageNum 回到 0 说明等待期间已重新查询，旧页作废，按新条件重查
                if (pageNum == 0) {
                    // The flag must be set back before the refetch, or the guard in initData would
                    // drop it.
                    isLoading = true;
                    initData();
                    return;
                }
                // The reply is turned into text, so a null reply becomes "null" and formatData
                // finds no rows.
                formatData(t + "");
                isLoading = true;
                listView.removeFooterView(commonUtil.loadingLayout);
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                showToast(strMsg, false);
                listView.removeFooterView(commonUtil.loadingLayout);
                isLoading = true;
                // 失败的页下次重新请求；等待期间已重新查询则按新条件查
                if (pageNum > 0) pageNum--; else initData();
            }
        };
        // While a request is outstanding, the callback built above is dropped and nothing is sent.
        // For example, two quick scroll stops produce one request.
        if (isLoading) {
            carDal.listMyCarSource(pageNum, startBtn.getText().toString(),
                    endBtn.getText().toString(), callBack);
            isLoading = false;
        }
    }

    private void formatData(String data) {
        // Rows are read from "sea_result". Only the first row's "success" field gates the whole
        // batch, so an empty or failed reply adds nothing and leaves the list as it was.
        List list = DataConvert.toConvertObjectList(data, "sea_result");
        if (list != null && list.size() > 0 && ((Map) list.get(0)).get("success").equals("true")) {
            for (Object o : list) {
                Map map = (Map) o;
                // Builds the route text the row shows, e.g. cycfd "A" and cyddd "B" give "A->B".
                map.put("fromToaddress", map.get("cycfd") + "->"
                        + map.get("cyddd"));
                // Blanked so the name and carLong views bound by the adapter show empty text.
                map.put("name", "");
                map.put("carLong", "");
                map.put("id", map.get("cybh"));
                boolean flag = false;
                // isHiddenDel is true only when cyzt equals the fixed order-created status text. A
                // row without cyzt throws a NullPointerException at this call.
                if(map.get("cyzt").equals("已生成订单")){
                    flag = true;
                }
                map.put("isHiddenDel", flag);
                listView.addItem(map);
            }
            listView.notifyDataSetChanged();
        }
    }

    /**
     * Receives messages from the adapter. Only DELETEMSG is handled, and it reads the row's
     * sourceId from the message data.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CommonAdapter.DELETEMSG) {
                String sourceId = msg.getData().getString("sourceId");
                deleteData(sourceId);
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, before initData uses its loadingLayout and footer bar.
        commonUtil = new CommonUtil(this);
        // Reloads from page 0 each time the screen returns, for example after the publish or edit
        // screen closes, but only when no request is outstanding.
        if (isLoading) {
            pageNum = 0;
            listView.clearData();
            initData();
        }
    }

    /**
     * Sends the delete. On a reply whose "success" is "true" the list is reloaded from page 0. Any
     * other reply, a reply that cannot be parsed into a map, or a failed request shows a failure
     * toast and leaves the list unchanged.
     */
    private void deleteData(String sourceId) {
        AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Map map = DataConvert.toMap(t + "");
                if (map != null) {
                    if (map.get("success").equals("true")) {
                        showToast("信息删除成功!",false);
                        pageNum = 0;
                        listView.clearData();
                        initData();
                    } else {
                        showToast("删除失败!",false);
                    }
                } else {
                    showToast("删除失败!",false);
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                showToast("删除失败!" + strMsg,false);
            }
        };
        carDal.deleteMyCarSource(sourceId,callBack);
    }

    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * Each time scrolling comes to rest, the next page is requested; a stop during a load is
	 * ignored by the isLoading guard.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			initData();
		}

	}

}
