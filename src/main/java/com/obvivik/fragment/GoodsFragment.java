/*
 * Shows one tab's goods list: a pull-to-refresh list that fills from the server page by page, or
 * from the local cache when there is no network when the view is created. Each request runs on a
 * new thread, stores the raw reply in result and posts a code to handler. The handler parses the
 * reply and either replaces goods and builds a new adapter (first-page codes) or appends to goods
 * (more codes). The page field is shared by the click and refresh listeners, the worker threads
 * and the handler, while pager picks which request is sent. A footer "more" button asks for the
 * next page, and it is hidden whenever a reply holds fewer than 10 rows.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.DetailActivity;
import com.obvivik.MainActivity;
import com.obvivik.R;
import com.obvivik.adapter.ResultlistAdapter;
import com.obvivik.entity.Goods;
import com.obvivik.pulltorefresh.PullToRefreshBase;
import com.obvivik.pulltorefresh.PullToRefreshListView;
import com.obvivik.util.DBUtil;
import com.obvivik.util.JsonToEntity;
import com.obvivik.util.NetUtil;
import com.obvivik.util.NetworkCheckUtil;
import com.obvivik.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoodsFragment extends Fragment {
	/**
	 * Message codes posted by the worker threads. The First codes replace the list and the More
	 * codes append a page; the Home codes go with pager 0 replies and the Sort codes with category
	 * replies. The error codes only reset the refresh header or the footer.
	 */
	private final int HomeFirstOK = 1, HomeMoreOK = 11, SortFirstOK = 3,
			SortMoreOK = 31, FirstError = 500, MoreError = 501, NetError = 4,
			Dismiss = 41;
	/**
	 * footerView holds two parts, moreLayout with the button and loading with the spinner, which
	 * swap while a more request runs.
	 */
	private View view, footerView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv;
	/**
	 * page is 1-based. A refresh resets it to 1 and "more" raises it before the request. A "more"
	 * request that fails or gets a null reply lowers it again, so a retry asks for the same page.
	 */
	private int page = 1, pager;
	/**
	 * Raw reply text, written by a worker thread just before it posts its code; the handler parses
	 * whatever it holds when the message arrives.
	 */
	private String result;
	private Button more;
	private LinearLayout moreLayout, loading;
	/**
	 * Static, so one flag is shared by every instance; the next onResume of any instance acts on
	 * it and clears it.
	 */
	public static boolean jump = false;
	/**
	 * goods holds network results. catchgoods holds the cached rows, loaded only when there is no
	 * network while the view is created; a "more" on them makes goods that list.
	 */
	private List<Goods> goods = new ArrayList<Goods>(), catchgoods = new ArrayList<Goods>();
	/**
	 * Built anew for each first-page reply; more replies only notify it.
	 */
	private ResultlistAdapter resultlistAdapter;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public GoodsFragment() {

	}

	/**
	 * pager also goes into the arguments, so an instance that the system makes again through the
	 * empty constructor gets it back in onCreate.
	 */
	public static GoodsFragment newInstance(int pager) {
		GoodsFragment f = new GoodsFragment();
		f.pager = pager;
		Bundle args = new Bundle();
		args.putInt("pager", pager);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read without a check, so each instance must come from newInstance.
		pager = getArguments().getInt("pager");
	}

	/**
	 * Nothing beyond the default state is stored, so goods, catchgoods and page are not kept when
	 * the system rebuilds the fragment.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent; addFooterView later puts it into the list.
		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.footview, null);
		more = (Button) footerView.findViewById(R.id.btn_more);
		moreLayout = (LinearLayout) footerView.findViewById(R.id.more);
		loading = (LinearLayout) footerView.findViewById(R.id.loading);
		view = getActivity().getLayoutInflater().inflate(R.layout.home_list1,
				null);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		TextView tv = new TextView(getActivity());
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setText("试试下拉刷新一下药品信息吧！");
		// The list shows this text while its adapter has no rows.
		mPullRefreshListView.setEmptyView(tv);
		lv = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(lv);
		setListener();
		// The footer is no goods row, so a tap on it beside the button opens nothing.
		lv.addFooterView(footerView, null, false);
		// An empty goods means no network page has loaded yet. An instance that already holds rows
		// and gets a new view reuses goods and sends no request.
		if (goods.size() == 0) {
			// When offline, shows the rows cached under this pager number by an earlier first-page
			// reply.
			if (!NetworkCheckUtil.check(getActivity())) {
				catchgoods = DBUtil.getcatch(getActivity(), pager);
				resultlistAdapter = new ResultlistAdapter(getActivity(),
						catchgoods);
				lv.setAdapter(resultlistAdapter);
			}else{
				getData(pager);
			}
		} else {
			// Same footer rule as the handler: 7 rows hides the footer because no further page is
			// expected, while 10 or 20 rows show it.
			if (goods.size() < 10) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
			resultlistAdapter = new ResultlistAdapter(getActivity(), goods);
			lv.setAdapter(resultlistAdapter);
		}
		return view;
	}

	private void setListener() {
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!NetworkCheckUtil.check(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力哦，设置下您的网络吧！",
							Toast.LENGTH_SHORT).show();
				} else {
					// The button stays hidden behind the spinner until the handler gets a More
					// reply or MoreError.
					moreLayout.setVisibility(View.INVISIBLE);
					loading.setVisibility(View.VISIBLE);
					// With goods empty the adapter shows the cached first page, so the next page
					// goes after those rows.
					if (goods.size() == 0) {
						goods = catchgoods;
					}
					// Raised before the request, because getMore reads page on its own thread. For
					// example, with page 1 shown a click asks for page 2, and a failure lowers it
					// back to 1.
					page += 1;
					getMore(pager);
				}
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The item at list position p is read at index p-1. When goods has no such row, as
				// while it is still empty and the adapter shows cached rows, the row is taken from
				// catchgoods.
				if ((position - 1) < goods.size()) {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("where", "home");
					attr.put("id", goods.get(position - 1).getId());
					Util.changeActivity(getActivity(),
							DetailActivity.class, attr);
				} else {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("where", "home");
					attr.put("id", catchgoods.get(position - 1).getId());
					Util.changeActivity(getActivity(),
							DetailActivity.class, attr);
				}
				// Applied after DetailActivity has been started, so the new screen slides in from
				// the right.
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}

		});
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// The header shows the time of this pull as an abbreviated date and time.
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						if (!NetworkCheckUtil.check(getActivity())) {
							// The delay keeps the refresh header open for a second before NetError
							// closes it and shows the toast.
							handler.sendEmptyMessageDelayed(NetError, 1000);
						} else {
							// A refresh always restarts at the first page, and its First reply
							// replaces goods instead of appending to it.
							page = 1;
							getData(pager);
						}
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (jump == true) {
			((MainActivity) getActivity()).addFragmentToStack(MainActivity.USER);
			jump = false;
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment. The worker threads only post
	 * codes here, and every list and view change happens in handleMessage.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			// A reply that comes after the user has left has no screen to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (m.what) {
			case HomeFirstOK:

				// Parsing replaces goods with a new list, and the adapter below is then built over
				// that list.
				goods = JsonToEntity.Json2Goods(result);
				if (goods.size() == 0) {
					Toast.makeText(getActivity(), "该类商品暂无数据！",
							Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
				} else {
					if (goods.size() < 10) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.setVisibility(View.VISIBLE);
					}
				}

				resultlistAdapter = new ResultlistAdapter(getActivity(), goods);
				lv.setAdapter(resultlistAdapter);
				resultlistAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				// Only the first page is written to the cache, under this pager number; appended
				// pages are not cached.
				DBUtil.catchGoods(getActivity(), goods,pager);
				return;
			case SortFirstOK:
				// Category replies are parsed by Json2Goods2; the rest matches HomeFirstOK.
				goods = JsonToEntity.Json2Goods2(result);
				if (goods.size() == 0) {
					Toast.makeText(getActivity(), "该类商品暂无数据！",
							Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
				} else {
					if (goods.size() < 10) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.setVisibility(View.VISIBLE);
					}
				}
				resultlistAdapter = new ResultlistAdapter(getActivity(), goods);
				lv.setAdapter(resultlistAdapter);
				resultlistAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				DBUtil.catchGoods(getActivity(), goods,pager);
				return;
			case HomeMoreOK:
				// Appends the page to goods and only notifies the existing adapter, unlike the
				// First codes, which build a new one.
				List<Goods> pros = JsonToEntity.Json2Goods(result);
				for (int i = 0; i < pros.size(); i++) {
					goods.add(pros.get(i));

				}
				// A short page, with fewer than 10 rows, is taken as the last one and the whole
				// footer is hidden. A full page restores the button for another click.
				if (pros.size() < 10) {
					footerView.setVisibility(View.GONE);
				} else {
					moreLayout.setVisibility(View.VISIBLE);
					loading.setVisibility(View.INVISIBLE);
				}
				resultlistAdapter.notifyDataSetChanged();
				return;
			case SortMoreOK:
				List<Goods> pros3 = JsonToEntity.Json2Goods2(result);
				for (int i = 0; i < pros3.size(); i++) {
					goods.add(pros3.get(i));

				}
				if (pros3.size() < 10) {
					footerView.setVisibility(View.GONE);
				} else {
					moreLayout.setVisibility(View.VISIBLE);
					loading.setVisibility(View.INVISIBLE);
				}
				resultlistAdapter.notifyDataSetChanged();
				return;
			case FirstError:
				// A failed first page leaves the list as it was and only closes the header.
				mPullRefreshListView.onRefreshComplete();
				return;
			case MoreError:
				// page was already lowered on the worker thread, so the next click asks for the
				// same page again.
				moreLayout.setVisibility(View.VISIBLE);
				loading.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "加载更多失败了，请重试！",
						Toast.LENGTH_SHORT).show();
				return;
			case NetError:
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), "网络不给力哦，设置下您的网络吧！",
						Toast.LENGTH_SHORT).show();
				return;
			case Dismiss:
				mPullRefreshListView.onRefreshComplete();
				return;
			}
		}
	};

	/**
	 * pager 0 requests the home list with 10 per page. pager 1 sends nothing. pager 2 to 5 each
	 * search one fixed category id. A null reply or a failed request sends FirstError.
	 */
	private void getData(int pager) {
		Log.i("GoodsFragment", "pager:" + pager);
		switch (pager) {
		case 0:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "homeShow");
					attr.put("page", page + "");
					attr.put("page_size", "10");
					attr.put("orderVal", "1");
					// Cleared first so that a failed request shows up as null and not as the
					// previous reply.
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/goods_list.php?",
										attr);
						if (null == result) {
							handler.sendEmptyMessage(FirstError);
						} else {
							handler.sendEmptyMessage(HomeFirstOK);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(FirstError);
					}
				}
			}).start();

			return;
		case 1:

			return;
		case 2:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "6");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Checked after the catch, so a request that throws also arrives here with a
					// null result and sends FirstError.
					if (null == result) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			return;
		case 3:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "3");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			return;
		case 4:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "5");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			return;
		case 5:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "2");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			return;
		}
	}

	/**
	 * Same requests as getData for the current page, but replies go to the More codes. A null
	 * reply or a failed request undoes the page increment made by the click.
	 */
	private void getMore(int pager) {
		switch (pager) {
		case 0:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "homeShow");
					// page already holds the value raised by the click.
					attr.put("page", page + "");
					attr.put("page_size", "10");
					attr.put("orderVal", "1");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/goods_list.php?",
										attr);
						if (null == result) {
							// page is restored on the worker thread before MoreError is posted, so
							// the handler and the next click both see the lowered value.
							page -= 1;
							handler.sendEmptyMessage(MoreError);
						} else {
							handler.sendEmptyMessage(HomeMoreOK);
						}
					} catch (Exception e) {
						e.printStackTrace();
						page -= 1;
						handler.sendEmptyMessage(MoreError);
					}
				}
			}).start();

			return;
		case 1:

			return;
		case 2:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "6");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						page -= 1;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			return;
		case 3:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "3");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						page -= 1;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			return;
		case 4:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "5");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						page -= 1;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			return;
		case 5:
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "2");
					attr.put("page", page + "");
					result = null;
					try {
						result = NetUtil
								.doConn(
										"http://shop.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null == result) {
						page -= 1;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			return;
		}
	}
}
