/*
 * Shows one server-generated statistics chart at a time, picked through a single filter tab whose
 * drop-down is a two-level ViewMiddle list of catalogs and their analyses. Start-up chains three
 * requests: the catalogs, then the first catalog's analyses, then execution of its first analysis.
 * Picking a catalog reloads the analysis list. Picking an analysis collapses the drop-down and
 * runs executeAnalysis, which builds a bar, pie, funnel or line chart from the response type and
 * places it in chartContainer inside a horizontal scroll view. catalogs, analyses and
 * currentCatalogName are shared, and each is replaced by whichever response or selection arrives
 * last.
 */
package com.lordetor.android.activity.statisticanalysis;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.statisticanalysis.chart.BarChart01View;
import com.lordetor.android.activity.statisticanalysis.chart.LineChart01View;
import com.lordetor.android.activity.statisticanalysis.chart.NewFunnelChartView1;
import com.lordetor.android.activity.statisticanalysis.chart.PieChart01View;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.xclcharts.chart.PieData;

/**
 * 统计分析列表Activity
 */
public class StatisticAnalysisActivity extends BaseActivity {
	/**
	 * 返回按钮
	 */
	private ImageView returnButton;
	/**
	 * 没有图表显示的TextView
	 */
	private TextView noChartView;
	/**
	 * 没有图表显示的TextView的父控件
	 */
	private LinearLayout noChartLayout;
	/**
	 * 筛选控件Tabs
	 */
	private ExpandTabView expandTabView;
	/**
	 * 显示图表的父容器
	 */
	private FrameLayout chartContainer;
	/**
	 * Drop-down content of the single tab and the source of catalog and analysis selection events.
	 */
	private ViewMiddle middleView;
	private ArrayList<View> tabViews = new ArrayList<View>();
	private ArrayList<String> tabNames = new ArrayList<String>();
	private SparseArray<LinkedList<String>> sparseNames = new SparseArray<LinkedList<String>>();
	// 二级列表数据
	private ArrayList<HashMap<String, String>> catalogs = new ArrayList<HashMap<String, String>>();
	/**
	 * Analyses of the catalog loaded last; onPlateSelected looks up ids here by list position.
	 */
	private ArrayList<HashMap<String, String>> analyses = new ArrayList<HashMap<String, String>>();
	// 当前分析图表的目录，方便显示标题
	private String currentCatalogName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistic_analysis_list_activity);

		this.returnButton = (ImageView) this.findViewById(R.id.statistic_analysis_list_activity_return);
		this.expandTabView = (ExpandTabView) this.findViewById(R.id.statistic_analysis_list_activity_expandtab_view);
		this.chartContainer = (FrameLayout) this.findViewById(R.id.statistic_analysis_list_activity_lay_chart);
		this.noChartView = (TextView) this.findViewById(R.id.statistic_analysis_list_activity_no_chart_view);
		this.noChartLayout = (LinearLayout) this.findViewById(R.id.statistic_analysis_list_activity_no_chart_view_layout);

		this.initTabs();
		this.bindListeners();
	}

	/**
	 * 初始化Tabs
	 */
	private void initTabs() {
		// ViewMiddle must exist before loadCatalogs, because the asynchronous response writes into
		// it.
		this.middleView = new ViewMiddle(this);
		loadCatalogs();

		this.tabViews.add(this.middleView);

		ArrayList<String> tabTitles = new ArrayList<String>();
		tabTitles.add("统计分析");
		// One title for one view; addTabs reads a title for each view it is given.
		this.expandTabView.addTabs(tabTitles, this.tabViews);
		// Shows what ViewMiddle reports before any data arrives; loadAnalyses later replaces it
		// with the first analysis name.
		this.expandTabView.setTabText(this.middleView.getShowText(), 0);
	}

	/**
	 * 加载分析目录
	 */
	private void loadCatalogs() {
		// On success, when the response holds at least one catalog, the first catalog's
		// analyses are requested at once via get(0).
		HttpUtils.post("mobileAnalysis/getCatalogs", new RequestParams(), new TextResponseHandler() {
			@Override
			public void onSuccess(String text) {
				LogUtils.log("Catalogs", text);
				if (JsonUtils.isError(text)) {
					ToastUtils.show(StatisticAnalysisActivity.this, "请求数据发生错误");
				} else {
					// The response replaces catalogs wholesale; onAreaSelect later indexes it by
					// the catalog position chosen in ViewMiddle.
					StatisticAnalysisActivity.this.catalogs = JsonUtils.fromJson(text, new TypeToken<ArrayList<HashMap<String, String>>>() {
					});
					StatisticAnalysisActivity.this.middleView.setGroupsData(StatisticAnalysisActivity.this.catalogs);

					if (StatisticAnalysisActivity.this.catalogs != null && StatisticAnalysisActivity.this.catalogs.size() > 0) {
						loadAnalyses(StatisticAnalysisActivity.this.catalogs.get(0).get("id"), StatisticAnalysisActivity.this.catalogs.get(0).get("name"));
					}
				}
			}
		});
	}

	/**
	 * 加载分析数据
	 * @param catalogId
	 * @param catalogName
	 */
	private void loadAnalyses(String catalogId, final String catalogName) {
		// Stored before the request so that the chart title built by the following executeAnalysis
		// uses this catalog's name.
		this.currentCatalogName = catalogName;
		RequestParams params = new RequestParams();
		params.put("catalogId", catalogId);
		HttpUtils.post("mobileAnalysis/getAnalysisByCatalogId", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String text) {
				LogUtils.log("Catalogs", text);
				if (JsonUtils.isError(text)) {
					ToastUtils.show(StatisticAnalysisActivity.this, "请求数据发生错误");
				} else {
					StatisticAnalysisActivity.this.analyses = JsonUtils.fromJson(text, new TypeToken<ArrayList<HashMap<String, String>>>() {
					});
					// A null or empty list leaves the tab text and the current chart as they were.
					if (StatisticAnalysisActivity.this.analyses != null && StatisticAnalysisActivity.this.analyses.size() > 0) {
						LinkedList<String> templist = new LinkedList<String>();
						// 刷新二级列表
						for (HashMap<String, String> analysisMap : StatisticAnalysisActivity.this.analyses) {
							templist.add(analysisMap.get("name"));
						}
						// 设置二级列表数据
						StatisticAnalysisActivity.this.middleView.setChildData(0, templist);
						// 设置二级列表默认显示
						StatisticAnalysisActivity.this.middleView.setDefaultSelection(catalogName, StatisticAnalysisActivity.this.analyses.get(0).get("name"));
						StatisticAnalysisActivity.this.expandTabView.setTabText(StatisticAnalysisActivity.this.analyses.get(0).get("name"), 0);
						// 默认加载第一个图表数据
						executeAnalysis(StatisticAnalysisActivity.this.analyses.get(0).get("id"), StatisticAnalysisActivity.this.analyses.get(0).get("name"));
					}

				}
			}
		});
	}

	/**
	 * 执行分析图表生成并显示图表，同时需要移除其他图表视图
	 * @param analysisId 分析的id
	 * @param analysisName 分析的名称
	 */
	private void executeAnalysis(String analysisId, final String analysisName) {
		RequestParams params = new RequestParams();
		params.put("analysisId", analysisId);
		HttpUtils.post("mobileAnalysis/execute", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String text) {
				LogUtils.log("Catalogs", text);
				// An invalid response and an error response both show the error message instead of
				// a chart.
				if (!JsonUtils.isValid(text) || JsonUtils.isError(text)) {
					ToastUtils.show(StatisticAnalysisActivity.this, "请求数据发生错误");
					StatisticAnalysisActivity.this.noChartLayout.setVisibility(View.VISIBLE);
					StatisticAnalysisActivity.this.chartContainer.setVisibility(View.GONE);
					StatisticAnalysisActivity.this.noChartView.setText("获取数据错误，请联系管理员");
				} else {
					String type = JsonUtils.getValue(text, "type");
					String result = JsonUtils.getValue(text, "result");
					String sName = JsonUtils.getValue(text, "sName");
					// Chart title, e.g. catalog "Sales" and analysis "Monthly" give "Sales --
					// Monthly".
					String title = StatisticAnalysisActivity.this.currentCatalogName + " -- " + analysisName;

					// An empty string or an empty JSON array in result counts as no data. If
					// result is non-empty but type is null, neither branch runs and the screen
					// keeps its previous state.
					if (result != null && ("".equals(result) || "[]".equals(result))) {
						StatisticAnalysisActivity.this.noChartLayout.setVisibility(View.VISIBLE);
						StatisticAnalysisActivity.this.chartContainer.setVisibility(View.GONE);
						StatisticAnalysisActivity.this.noChartView.setText("此分析暂无数据");
					} else if (type != null) {
						StatisticAnalysisActivity.this.noChartLayout.setVisibility(View.GONE);
						StatisticAnalysisActivity.this.chartContainer.setVisibility(View.VISIBLE);

						// 图表尺寸
						final DisplayMetrics dm = StatisticAnalysisActivity.this.getResources().getDisplayMetrics();
						final int pieHeight = (int) (dm.widthPixels * 0.9);
						final int pieWidth = (int) (dm.heightPixels * 0.9);
						final int barHeight = (int) (dm.widthPixels * 0.97);
						// Width is barHeight, 97% of the screen width, and height is pieWidth, 90%
						// of the screen height; on a 1080 x 1920 screen that gives 1047 x 1728 px.
						final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(barHeight, pieWidth);

						LinearLayout layout = new LinearLayout(StatisticAnalysisActivity.this);

						layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

						layout.setPadding(10, 0, 10, 10);

						// The chart sits in a LinearLayout inside a HorizontalScrollView, so a
						// chart wider than the screen can be scrolled sideways.
						HorizontalScrollView scrollView = new HorizontalScrollView(StatisticAnalysisActivity.this);
						LinearLayout.LayoutParams scrollparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						scrollparams.setMargins(0, 0, 0, 0);
						scrollView.setLayoutParams(scrollparams);

						// Every bar variant, including ORDER, goes to BarChart01View, which is
						// handed the whole response text rather than the parsed result.
						if ("BAR".equals(type) || "GROUPED_BAR".equals(type) // 柱形图
								|| "BAR2".equals(type) || "GROUPED_BAR2".equals(type) // 柱形图
								|| "STACKED_BAR".equals(type) || "STACKED_BAR2".equals(type) || "ORDER".equals(type) // 漏斗式柱形图
						) {
							BarChart01View barChart01View = new BarChart01View(StatisticAnalysisActivity.this, text, analysisName, title);
							barChart01View.setLayoutParams(params);
							layout.addView(barChart01View);
						} else if ("PIE".equals(type)) {// 饼图
							// Each item needs a numeric value that arrives as a Double and a
							// String name; the casts throw otherwise.
							ArrayList<HashMap<String, Object>> resultList = JsonUtils.fromJson(result, new TypeToken<ArrayList<HashMap<String, Object>>>() {
							});
							// valueSum totals all slice values and is passed to the chart along
							// with the slices.
							double valueSum = 0.0;
							ArrayList<PieData> pieData = new ArrayList<PieData>();
							// Colours start at index 1, so the first slice gets palette entry 1,
							// and the palette repeats after 19 slices.
							int colorIndex = 1;
							for (HashMap<String, Object> map : resultList) {
								int currColor = colorForIndex(colorIndex);
								valueSum += (Double) map.get("value");
								// The slice label is sName and the value on two lines, e.g.
								// "Total" and 12.5 give "Total\n12.5".
								String markLineText = sName + "\n" + (Double) map.get("value");
								pieData.add(new PieData((String) map.get("name"), markLineText, (Double) map.get("value"), currColor));

								colorIndex++;
							}
							PieChart01View pieChart = new PieChart01View(StatisticAnalysisActivity.this, 1, pieData, analysisName, title, valueSum);
							pieChart.setLayoutParams(params);
							layout.addView(pieChart);
						} else if ("FUNNEL".equals(type)) { // 漏斗、金字塔类型
							ArrayList<HashMap<String, Object>> resultList = JsonUtils.fromJson(result, new TypeToken<ArrayList<HashMap<String, Object>>>() {
							});
							ArrayList<Double> valueList = new ArrayList<Double>();
							ArrayList<String> colorList = new ArrayList<String>();
							ArrayList<String> nameList = new ArrayList<String>();
							double sum = 0.0;
							for (int i = 0; i < resultList.size(); i++) {
								double value = (Double) resultList.get(i).get("value");
								String name = (String) resultList.get(i).get("name");
								valueList.add(value);
								// Each funnel segment gets an independent random colour, so the
								// colours change every time the chart is built.
								colorList.add("#" + generateRandomColor());
								sum += value;
								// The label carries the value in full-width parentheses, e.g. name
								// A with value 12.0 becomes "A（12.0）".
								nameList.add(name + "（" + value + "）");
							}

							NewFunnelChartView1 funnelChartView = new NewFunnelChartView1(StatisticAnalysisActivity.this);
							// Same size as the other charts, computed inline instead of reusing
							// params.
							funnelChartView.setLayoutParams(new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.97), pieWidth));
							funnelChartView.setData(nameList, valueList, sum, colorList);
							funnelChartView.render();
							layout.addView(funnelChartView);
						} else if ("STACKED_LINE".equals(type) || "LINE".equals(type)) { // 折线图类型
							LineChart01View lineChart01View = new LineChart01View(StatisticAnalysisActivity.this, text, analysisName, title);
							lineChart01View.setLayoutParams(params);
							layout.addView(lineChart01View);
						} else {
							// Unknown types return before the container is cleared, so the
							// previous chart stays inside chartContainer but hidden.
							StatisticAnalysisActivity.this.noChartLayout.setVisibility(View.VISIBLE);
							StatisticAnalysisActivity.this.chartContainer.setVisibility(View.GONE);
							StatisticAnalysisActivity.this.noChartView.setText("暂不支持该组件");
							return;
						}

						scrollView.addView(layout);

						// Clearing first keeps exactly one chart in the container.
						StatisticAnalysisActivity.this.chartContainer.removeAllViews();
						StatisticAnalysisActivity.this.chartContainer.addView(scrollView);
					}
				}
			}
		});
	}

	/**
	 * 生成随机的六位十六进制颜色值（不含#）
	 */
	public static String generateRandomColor() {
		// Each channel is a random 0–255 value in upper-case hex, left-padded to two digits; e.g.
		// 10 becomes "0A", so the result always has six characters.
		Random rd = new Random();
		String r, g, b;
		r = Integer.toHexString(rd.nextInt(256)).toUpperCase();
		g = Integer.toHexString(rd.nextInt(256)).toUpperCase();
		b = Integer.toHexString(rd.nextInt(256)).toUpperCase();
		r = r.length() == 1 ? "0" + r : r;
		g = g.length() == 1 ? "0" + g : g;
		b = b.length() == 1 ? "0" + b : b;
		return r + g + b;
	}

	/**
	 * 根据序号返回图表颜色
	 * @param position
	 * @return
	 */
	private int colorForIndex(int position) {
		// Maps any index onto 19 fixed colours by remainder, e.g. 20 gives case 1. A negative
		// index gives a zero or negative remainder; a negative one falls to the default, which
		// equals case 0.
		int colorIndex = position % 19;
		int color = Color.rgb(234, 83, 71);
		switch (colorIndex) {
		case 0:
			color = Color.rgb(234, 83, 71);
			break;
		case 1:
			color = Color.rgb(75, 166, 51);
			break;
		case 2:
			color = Color.rgb(234, 142, 43);
			break;
		case 3:
			color = Color.rgb(76, 76, 76);
			break;
		case 4:
			color = Color.rgb(123, 89, 168);
			break;
		case 5:
			color = Color.rgb(35, 172, 57);
			break;
		case 6:
			color = Color.rgb(69, 181, 248);
			break;
		case 7:
			color = Color.rgb(251, 79, 128);
			break;
		case 8:
			color = Color.rgb(27, 188, 155);
			break;
		case 9:
			color = Color.rgb(244, 109, 67);
			break;
		case 10:
			color = Color.rgb(155, 187, 90);
			break;
		case 11:
			color = Color.rgb(191, 79, 75);
			break;
		case 12:
			color = Color.rgb(242, 167, 69);
			break;
		case 13:
			color = Color.rgb(60, 173, 213);
			break;
		case 14:
			color = Color.rgb(90, 79, 88);
			break;
		case 15:
			color = Color.rgb(186, 20, 26);
			break;
		case 16:
			color = Color.rgb(1, 188, 242);
			break;
		case 17:
			color = Color.rgb(0, 75, 106);
			break;
		case 18:
			color = Color.rgb(254, 224, 144);
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * 设置监听器
	 */
	private void bindListeners() {
		this.returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticAnalysisActivity.this.finish();
			}
		});

		// Fired when an analysis is chosen in the second-level list.
		this.middleView.setOnPlateSelectListener(new ViewMiddle.OnPlateSelectListener() {
			@Override
			public void onPlateSelect(String showText, int position) {
				onPlateSelected(StatisticAnalysisActivity.this.middleView, showText, position);
			}
		});
		// Fired when a catalog is chosen. Its name is stored at once, its analyses replace
		// analyses when the response arrives, and no chart runs until an analysis is picked.
		this.middleView.setOnEaraSelectListener(new ViewMiddle.OnAreaSelectListener() {
			@Override
			public void onAreaSelect(final int po) {
				// po indexes catalogs, so it must come from the list built from the same catalogs
				// response.
				HashMap<String, String> map = StatisticAnalysisActivity.this.catalogs.get(po);
				StatisticAnalysisActivity.this.currentCatalogName = map.get("name");
				RequestParams params = new RequestParams();
				params.put("catalogId", map.get("id"));
				HttpUtils.post("mobileAnalysis/getAnalysisByCatalogId", params, new TextResponseHandler() {
					@Override
					public void onSuccess(String text) {
						LogUtils.log("Catalogs", text);
						if (JsonUtils.isError(text)) {
							ToastUtils.show(StatisticAnalysisActivity.this, "请求数据发生错误");
						} else {
							StatisticAnalysisActivity.this.analyses = JsonUtils.fromJson(text, new TypeToken<ArrayList<HashMap<String, String>>>() {
							});
							LinkedList<String> templist = new LinkedList<String>();
							// 刷新二级列表
							for (HashMap<String, String> analysisMap : StatisticAnalysisActivity.this.analyses) {
								templist.add(analysisMap.get("name"));
							}
							// 设置二级列表数据
							StatisticAnalysisActivity.this.middleView.setChildData(po, templist);
						}
					}
				});
			}
		});
	}

	/**
	 * 选中二级列表中的某个分析后，更新标签文字并加载对应图表
	 * @param view
	 * @param showText
	 * @param pos
	 */
	private void onPlateSelected(View view, final String showText, final int pos) {
		// Collapsing first closes the drop-down before the chart request goes out.
		this.expandTabView.collapse();

		int index = indexOfTab(view);
		// indexOfTab returns -1 when the view is not a tab, and the tab text is then left alone;
		// otherwise it is rewritten only when it differs.
		if (index >= 0 && !this.expandTabView.getTabText(index).equals(showText)) {
			this.expandTabView.setTabText(showText, index);
		}
		// pos is looked up in analyses, the list from the latest analyses response.
		executeAnalysis(this.analyses.get(pos).get("id"), this.analyses.get(pos).get("name"));
	}

	/**
	 * 得到条件栏的index
	 * @param view
	 * @return
	 */
	private int indexOfTab(View view) {
		// Matches by identity, not equals, so only the exact view instance added to tabViews is
		// found.
		for (int i = 0; i < this.tabViews.size(); i++) {
			if (this.tabViews.get(i) == view) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open drop-down; the activity finishes when nothing
		// was open.
		if (!this.expandTabView.collapse()) {
			this.finish();
		}
	}
}
