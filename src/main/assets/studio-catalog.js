/* 创作指令: ready instructions whose {placeholders} are filled from the book by the reference op. */
'use strict';

window.STUDIO_CATALOG = [
  {id: 'premise', title: '提炼核心设定', text: '请阅读《{书名}》的原始构想：{原始构想}\n用三句话提炼核心设定，并指出最值得展开的冲突。'},
  {id: 'voice', title: '统一文风', text: '以下是《{书名}》的主文风：{主文风}\n规划中的文风是：{规划文风}\n请写一段三百字的示范段落，让两者合而为一。'},
  {id: 'direction', title: '检查故事方向', text: '《{书名}》的故事方向：{故事方向}\n作者笔记：{作者笔记}\n请列出三处可能偏离方向的情节，并给出修正建议。'},
  {id: 'three-act', title: '三幕结构对照', text: '请按三幕结构拆解《{书名}》：{故事方向}\n标出每一幕的转折点。', source: 'https://zh.wikipedia.org/wiki/三幕剧'},
  {id: 'hero', title: '人物弧光', text: '根据《{书名}》的构想（{原始构想}），为主角设计一条从缺陷到成长的人物弧光。', source: 'https://en.wikipedia.org/wiki/Character_arc'}
];
