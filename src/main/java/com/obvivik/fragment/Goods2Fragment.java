/*
 * Shows a paged grid of goods for one category, loaded from a category search endpoint. Each
 * request runs on a new thread that only stores the raw response in the shared result field and
 * posts a message code. The handler then parses result on its own thread, fills or extends goods,
 * and switches between the loading panel, the grid and the footer's more button. The first load
 * starts in onCreateView when goods is empty. A tap on the loading panel retries through a delayed
 * Retry message, the footer button raises page and fetches the next page, and a tap on a cell
 * opens DetailActivity with that item's id.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.DetailActivity;
import com.obvivik.R;
import com.obvivik.adapter.GoodgirdAdapter;
import com.obvivik.entity.Goods;
import com.obvivik.util.JsonToEntity;
import com.obvivik.util.NetUtil;
import com.obvivik.util.NetworkCheckUtil;
import com.obvivik.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Goods2Fragment extends Fragment {
	private GridView gv;
	/**
	 * Goods shown in the grid. SortMoreOK appends to this list in place and then notifies the
	 * adapter built from it, while SortFirstOK replaces the list and builds a new adapter.
	 */
	private List<Goods> goods;
	/**
	 * loadLayout is the full-size loading and error panel in the root view, while loading and
	 * moreLayout are the footer's spinner row and button row, which swap while more goods load.
	 */
	private LinearLayout loadLayout, loading, moreLayout;
	private ProgressBar loadpb;
	private TextView loadtv;
	private View footerView;
	private Button more;

	/**
	 * Raw response written by the request threads and read by the handler once the message
	 * arrives. First and more loads share this one field.
	 */
	private String result;
	
	/**
	 * Set by newInstance, and from its arguments in onCreate, and selects the category: 2, 3, 4
	 * and 5 send id 6, 3, 5 and 2; any other value sends no request.
	 */
	private int  pager;
	
	/**
	 * Page number sent with each request. The more button raises it before getMore, and getMore's
	 * thread lowers it again on failure.
	 */
	private int page = 1;

	private GoodgirdAdapter goodgirdAdapter;

	/**
	 * Handler message codes, which must stay distinct from each other and from Retry.
	 */
	private final int SortFirstOK = 3;
	private final int SortMoreOK = 31;
	private final int FirstError = 500;
	private final int MoreError = 501;


	private final int Retry = 0;
	private View view;

	/**
	 * An empty goods list is what onCreateView reads as "nothing loaded yet".
	 */
	public Goods2Fragment() {
		goods = new ArrayList<Goods>();
	}

	
	/**
	 * pager is stored in a field and in the arguments Bundle, which a fragment that the system
	 * makes again through the empty constructor gets back.
	 */
	public static Goods2Fragment newInstance(int pager){
		Goods2Fragment fragment = new Goods2Fragment();
		fragment.pager = pager;
		Bundle args = new Bundle();
		args.putInt("pager", pager);
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects creation through newInstance, since the category is read from the arguments
		// Bundle set there.
		pager = getArguments().getInt("pager");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The footer is inflated with no parent, added to the root by hand and kept hidden until a
		// page with at least ten items arrives.
		footerView = getActivity().getLayoutInflater().inflate(R.layout.footview, null);
		more = (Button) footerView.findViewById(R.id.btn_more);
		moreLayout = (LinearLayout) footerView.findViewById(R.id.more);
		loading = (LinearLayout) footerView.findViewById(R.id.loading);

		view = getActivity().getLayoutInflater().inflate(R.layout.gird_list, null);
		((ViewGroup) view).addView(footerView);
		footerView.setVisibility(View.GONE);
		gv = (GridView) view.findViewById(R.id.gridView);
		loadtv = (TextView) view.findViewById(R.id.loadtv);
		loadLayout = (LinearLayout) view
				.findViewById(R.id.loadLayout);
		loadpb = (ProgressBar) view.findViewById(R.id.loadpb);

		setListener();

		//如果没有商品数据则进行请求
		if (goods.size() == 0) {
			// The grid stays hidden so that only the loading panel shows until SortFirstOK.
			gv.setVisibility(View.INVISIBLE);
			
			if (!NetworkCheckUtil.check(getActivity())) {
				loadpb.setVisibility(View.GONE);
				loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
			} else {
				getData(pager);
			}
		} else {
			if (goods.size() == 0) {
				Toast.makeText(getActivity(), "该类商品暂无数据！", Toast.LENGTH_SHORT)
						.show();
				footerView.setVisibility(View.GONE);
			} else if (goods.size() < 10) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
			goodgirdAdapter = new GoodgirdAdapter(getActivity(), goods);
			gv.setAdapter(goodgirdAdapter);
			loadLayout.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);
		}

		return view;
	}

	private void setListener() {
		loadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comparing with the text set just below ignores taps while a load is already
				// showing, so repeated taps do not queue several retries.
				if (!loadtv.getText().toString().trim().equals("加载中...")) {
					loadpb.setVisibility(View.VISIBLE);
					loadtv.setText("加载中...");
					// The retry starts after 1000 ms, through the Retry case.
					handler.sendEmptyMessageDelayed(Retry, 1000);
				}
			}
		});

		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkCheckUtil.check(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力哦，设置下您的网络吧！",
							Toast.LENGTH_SHORT).show();
				} else {
					// The footer shows its spinner instead of the button until SortMoreOK or
					// MoreError swaps them back.
					moreLayout.setVisibility(View.INVISIBLE);
					loading.setVisibility(View.VISIBLE);
					// page is raised here on the handler's thread, before getMore's thread reads
					// it.
					page++;
					getMore(pager);
				}
			}
		});
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position in goods. Its id and a "where" marker go to
				// DetailActivity as extras through Util.changeActivity.
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("where", "home");
				attr.put("id", goods.get(arg2).getId());
				Util.changeActivity(getActivity(), DetailActivity.class, attr);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
			}
		});
	}

	/**
	 * Handler() binds to the looper of the thread that builds this fragment, so request threads
	 * pass every view change through it.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			// A message that comes after the user has left has no screen to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case Retry:
				if (!NetworkCheckUtil.check(getActivity())) {
					loadpb.setVisibility(View.GONE);
					loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
				} else {
					getData(pager);
				}
				break;
			case SortFirstOK:
				// Replaces the list with the parsed first page. The footer follows the same
				// ten-item rule as onCreateView.
				goods = JsonToEntity.Json2Goods2(result);
				if (goods.size() == 0) {
					Toast.makeText(getActivity(), "该类商品暂无数据！",
							Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
				} else if (goods.size() < 10) {
					footerView.setVisibility(View.GONE);
				} else {
					footerView.setVisibility(View.VISIBLE);
				}
				goodgirdAdapter = new GoodgirdAdapter(getActivity(),
						goods);
				gv.setAdapter(goodgirdAdapter);
				goodgirdAdapter.notifyDataSetChanged();
				loadLayout.setVisibility(View.GONE);
				gv.setVisibility(View.VISIBLE);
				break;

			case SortMoreOK:
				// Appends the next page. The footer hides for good once a batch has fewer than ten
				// items: a batch of 4 after 20 shown gives 24 items and no button.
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
				goodgirdAdapter.notifyDataSetChanged();
				break;

			// The panel stays visible with an error text, and a tap on it passes the text check
			// and posts Retry.
			case FirstError:
				loadpb.setVisibility(View.GONE);
				loadtv.setText("呃，加载商品失败了，点我刷新一下吧！");
				break;

			case MoreError:
				// The button comes back for another try. page was already lowered by the failed
				// thread, so the next tap asks for the same page.
				moreLayout.setVisibility(View.VISIBLE);
				loading.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "加载更多失败了，请重试！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Loads the first page for category pager. The result goes to the handler as SortFirstOK, or as
	 * FirstError when result is null.
	 */
	private void getData(int pager) {
		
		switch (pager) {
		case 2:
			// Each case differs only in the id sent. The thread touches no view, and only sets
			// result and posts a code.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "6");
					attr.put("page",page+"");
					// Reset before the call, so an exception inside doConn leaves null and
					// FirstError is posted.
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			break;
		case 3:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "3");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			break;
		case 4:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "5");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			break;
		case 5:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "2");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						handler.sendEmptyMessage(FirstError);
					} else {
						handler.sendEmptyMessage(SortFirstOK);
					}
				}
			}).start();
			break;
		// Any other category starts no thread and posts no message, so the loading panel stays as
		// it is.
		default:
			break;
		}
	}

	/**
	 * Requests the page already raised by the more button for the same category ids as getData,
	 * and posts SortMoreOK, or MoreError when result is null.
	 */
	private void getMore(int pager) {
		switch (pager) {
		case 2:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "6");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						// Undoes the increment made by the more button. For example, page 2 fails
						// and drops back to 1, so the next tap sends 2 again.
						page--;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			break;
		case 3:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "3");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						page--;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			break;
		case 4:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "5");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						page--;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			break;
		case 5:
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "search");
					attr.put("id", "2");
					attr.put("page",page+"");
					result = null;
					try {
						result = NetUtil
								.doConn("http://www.goods-store.example/plugins/zywx/rpc/category.php?",
										attr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {
						page--;
						handler.sendEmptyMessage(MoreError);
					} else {
						handler.sendEmptyMessage(SortMoreOK);
					}
				}
			}).start();
			break;
		// Any other category starts no request, and the footer keeps showing its spinner.
		default:
			break;
		}
	}
}
