/* 募集信息汇总: the collected figures per product, area, customer type and currency, with the Excel download. */
(function () {
	var params = #wangObj($params);
	var areas = #if($wangArea)$wangArea#{else}[]#end;
	var custTypes = #if($custType)$custType#{else}[]#end;
	var currs = #if($curr)$curr#{else}[]#end;
	var FIELDS = ['PDATE', 'PCODE', 'POUTCODE', 'AREA_ID', 'NCUSTYPE', 'PCURCODE', 'NSGMONEY', 'NSGMONEYRMB', 'NSGQUO', 'NDHMONEY', 'NDHMONEYRMB', 'NDBQUO',
		'NQMMONEY', 'NQMMONEYRMB', 'NQMQUO', 'NNV', 'NNVRMB', 'NNVCOUNT', 'NNVRMBCOUNT', 'NYIELDMAX', 'NYIELDMIN'];
	var LABELS = {
		PDATE: '数据日期', PCODE: '产品代码', POUTCODE: '发起机构内部产品代码', AREA_ID: '地区', NCUSTYPE: '单位/个人', PCURCODE: '币种',
		NSGMONEY: '申购金额', NSGMONEYRMB: '申购金额折人民币', NSGQUO: '申购份额',
		NDHMONEY: '兑付/赎回金额', NDHMONEYRMB: '兑付/赎回金额折人民币', NDBQUO: '兑付/赎回份额',
		NQMMONEY: '期末产品金额', NQMMONEYRMB: '期末产品金额折人民币', NQMQUO: '期末产品份额',
		NNV: '开放式净值型产品期末净值', NNVRMB: '开放式净值型产品期末净值折人民币',
		NNVCOUNT: '开放式净值型产品期末累计净值', NNVRMBCOUNT: '开放式净值型产品期末累计净值折人民币',
		NYIELDMAX: '开放式非净值型产品预期最高收益率', NYIELDMIN: '开放式非净值型产品预期最低收益率'
	};

	function names(list) {
		var m = {}, o = [];
		for (var i = 0; i < list.length; i++) {
			m[list[i].key] = list[i].value;
			o.push({ key: list[i].key, value: list[i].key + ' ' + list[i].value });
		}
		return { map: m, options: o };
	}
	var area = names(areas), cust = names(custTypes), curr = names(currs);
	function named(code, map) {
		return code === undefined || code === null ? '' : (map[code] ? code + ' ' + map[code] : String(code));
	}

	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, '募集信息汇总', box);
	var date = params['f.A.PDATE:eq'] || params.dataDate || '';
	var query = jes.form(box, [
		{ name: 'f.A.PDATE:eq', label: LABELS.PDATE, value: date },
		{ name: 'f.A.PCODE:eq', label: LABELS.PCODE, options: [] },
		{ name: 'f.C.AREA_ID:eq', label: LABELS.AREA_ID, options: area.options, value: params['f.C.AREA_ID:eq'] },
		{ name: 'f.A.NCUSTYPE:eq', label: LABELS.NCUSTYPE, options: cust.options, value: params['f.A.NCUSTYPE:eq'] },
		{ name: 'f.A.PCURCODE:eq', label: LABELS.PCURCODE, options: curr.options, value: params['f.A.PCURCODE:eq'] }
	]);
	var dateInput = query.inputs['f.A.PDATE:eq'];
	dateInput.type = 'date';
	var bar = jes.el('p', null, null, box);
	var msg = jes.el('p', null, '', box);
	var list = jes.el('div', null, null, box);

	/* the products of the month of the date */
	function loadCodes() {
		var sel = query.inputs['f.A.PCODE:eq'];
		sel.innerHTML = '';
		jes.el('option', { value: '' }, '', sel);
		if (!dateInput.value) return;
		jes.get('getCodeList.ajax?f=WANG.0106', { dataDate: dateInput.value }, function (r) {
			var codes = r && r.length !== undefined ? r : [];
			for (var i = 0; i < codes.length; i++) {
				var pcode = codes[i].PCODE || codes[i].pcode, pout = codes[i].POUTCODE || codes[i].poutcode || '';
				jes.el('option', { value: pcode }, pcode + ' ' + pout, sel);
			}
			sel.value = params['f.A.PCODE:eq'] || '';
		});
	}
	function load() {
		download.href = 'collectionExcelDowload.do?f=WANG.0106&' + jes.query(query.values());
		jes.get('getCollectInfo.ajax?f=WANG.0106', query.values(), function (r, x) {
			list.innerHTML = '';
			if (x.status !== 200 || !r || r.length === undefined) {
				msg.textContent = '查询失败：HTTP ' + x.status;
				return;
			}
			msg.textContent = '共 ' + r.length + ' 条';
			var rows = [];
			for (var i = 0; i < r.length; i++) {
				var v = {};
				for (var k in r[i]) v[k.toUpperCase()] = r[i][k];
				v.AREA_ID = named(v.AREA_ID, area.map);
				v.NCUSTYPE = named(v.NCUSTYPE, cust.map);
				v.PCURCODE = named(v.PCURCODE, curr.map);
				rows.push(v);
			}
			jes.grid(list, FIELDS, LABELS, rows);
		});
	}
	dateInput.onchange = loadCodes;
	jes.button('查询', load, bar);
	var download = jes.el('a', null, '下载Excel', bar);
	jes.el('span', null, ' ', bar);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, bar);
	loadCodes();
	load();
})();
